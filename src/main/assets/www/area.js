// Shared by the area pages, which set AREA and KEY first and call start() last. The pages talk
// to the app only through the Android bridge: the token, the navigation item (the app's New,
// Save and Cancel buttons run the callbacks named here; back runs Cancel).
var items = JSON.parse(localStorage.getItem(KEY) || '[]');

function showToken(token) {
	document.getElementById('account').textContent = token ? 'Signed in.' : 'Not signed in.';
}

function setNavigation(left, right) {
	var item = {title: AREA, leftBarButtonItem: left, rightBarButtonItem: right};
	Android.setNavigationItem(JSON.stringify({navigationItem: item, leftNavigationItem: item, rightNavigationItem: item}));
}

function showList() {
	var list = document.getElementById('items');
	list.innerHTML = '';
	items.forEach(function (name) {
		var li = document.createElement('li');
		li.textContent = name;
		list.appendChild(li);
	});
	document.getElementById('editor').hidden = true;
	setNavigation(false, {barButtonItem: {title: 'New', callback: 'showEditor()'}});
}

function showEditor() {
	document.getElementById('name').value = '';
	document.getElementById('editor').hidden = false;
	setNavigation({barButtonItem: {title: 'Cancel', callback: 'showList()'}},
		{barButtonItem: {title: 'Save', callback: 'save()'}});
	document.getElementById('name').focus();
}

function save() {
	var name = document.getElementById('name').value.trim();
	if (name) {
		items.push(name);
		localStorage.setItem(KEY, JSON.stringify(items));
	}
	showList();
}

function start() {
	Android.assignToken('showToken(%@)');
	var token = Android.getAccessToken();
	showToken(token);
	if (!token) Android.refresh();
	showList();
}
