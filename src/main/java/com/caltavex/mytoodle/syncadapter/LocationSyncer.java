package com.caltavex.mytoodle.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.RemoteException;

import com.caltavex.mytoodle.provider.LocationWrapper;
import com.caltavex.mytoodle.provider.LocationTable;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.toodledo.ToodledoClient;
import com.caltavex.mytoodle.toodledo.ToodledoException;
import com.caltavex.mytoodle.toodledo.ToodledoInvalidException;
import com.caltavex.mytoodle.toodledo.model.Location;
import com.caltavex.mytoodle.toodledo.model.LocationsAddRequest;
import com.caltavex.mytoodle.toodledo.model.LocationsAddResponse;
import com.caltavex.mytoodle.toodledo.model.LocationsDeleteRequest;
import com.caltavex.mytoodle.toodledo.model.LocationsDeleteResponse;
import com.caltavex.mytoodle.toodledo.model.LocationsEditRequest;
import com.caltavex.mytoodle.toodledo.model.LocationsEditResponse;
import com.caltavex.mytoodle.toodledo.model.LocationsGetRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Syncs one account's locations between the local LocationTable and Toodledo. One instance holds
 * the access token and the SyncResult whose stats it raises.
 */
public class LocationSyncer {
	private Account account;
	private String accessToken;
	private ContentProviderClient provider;
	private SyncResult syncResult;
	private ToodledoClient api;
	private Map<Long, SyncPair<LocationWrapper>> pendingLocations;

	public LocationSyncer(Account account, String accessToken, ContentProviderClient provider, SyncResult syncResult,
			ToodledoClient api){
		this.account = account;
		this.accessToken = accessToken;
		this.provider = provider;
		this.syncResult = syncResult;
		this.api = api;
	}

	/**
	 * Needs pendingLocations, which only pullLocations creates, so calling this earlier throws
	 * NullPointerException. A local and a remote entry with the same location id share one pair.
	 */
	private SyncPair<LocationWrapper> getPendingPair(Long id){
		if (!pendingLocations.containsKey(id)) {
			pendingLocations.put(id, new SyncPair<LocationWrapper>());
		}
		return pendingLocations.get(id);
	}

	/**
	 * The order matters. New locations get server ids before the pull, so the pull matches them
	 * instead of deleting them as absent on remote. Deletes go out before the pull, so those rows
	 * are already gone locally. Edits go last and push rows that still carry localupdated=1, which
	 * the pull leaves as they are.
	 */
	public void sync(boolean doRemoteDownload) throws RemoteException, ToodledoException, IOException{

		// first go through and add new locations that have only been added locally

		pushNewLocations();

		// What has been deleted locally
		pushDeletedLocations();

		if (doRemoteDownload){
			// now pull down locations from remote
			pullLocations();
		}

		// Locally edited locations
		pushEditedLocations();

	}

	/**
	 * Push new locations to remote
	 * 
	 * @throws RemoteException
	 * @throws ToodledoException
	 * @throws IOException
	 */
	private void pushNewLocations() throws RemoteException, ToodledoException, IOException{

		Cursor newLocations = provider.query(LocationTable.contentUri, null,
				"( serverid is null or serverid=0 or localadded=1)  and account=?",
				new String[] { account.name }, null);

		// One request is reused for every row. Each field it sends must be set on every pass, or
		// the previous row's value goes out.
		LocationsAddRequest locationsAddRequest = new LocationsAddRequest();

		locationsAddRequest.access_token = accessToken;

		try {
			while (newLocations.moveToNext()) {
				// Counted before the call, so a row that is rejected and deleted below still counts as
				// an insert.
				syncResult.stats.numEntries++;
				syncResult.stats.numInserts++;

				LocationWrapper locationWrapper = new LocationWrapper();
				locationWrapper.readFromCursor(newLocations);

				locationsAddRequest.name = locationWrapper.getLocation().name;
				locationsAddRequest.description = locationWrapper.getLocation().description;
				locationsAddRequest.lat = locationWrapper.getLocation().lat;
				locationsAddRequest.lon = locationWrapper.getLocation().lon;

				// Only ToodledoInvalidException is handled here, by deleting the row locally. Any
				// other failure ends the whole sync.
				try {
					LocationsAddResponse addLocationResponse = api.addLocation(locationsAddRequest);

					// update locally with server id
					LocationWrapper addedWrapper = new LocationWrapper(account.name, addLocationResponse.location);
					// Overwrites the local row, found by its _id, with the server's copy, which
					// carries the new server id.
					provider.update(ToodledoSyncAdapter.syncAdapterUriForId(LocationTable.contentUri, locationWrapper
							.getId()), addedWrapper.toContentValues(), null, null);

					// update tasks with location
					if (locationWrapper.getLocation().id != 0) {
						// Re-points tasks from the old location id to the new server id. Skipped when
						// the old id is 0, so tasks holding 0 stay unchanged.
						ContentValues changesToTask = new ContentValues();
						changesToTask.put("location", addLocationResponse.location.id);
						provider.update(TasksContract.contentUri, changesToTask, "location=?",
								new String[] { String.valueOf(locationWrapper.getLocation().id) });
					}

				} catch (ToodledoInvalidException e) {
					// delete locally as it can't be added on remote
					provider.delete(ToodledoSyncAdapter.syncAdapterUriForId(LocationTable.contentUri, locationWrapper
							.getId()), null, null);
				}

			}
		} finally {
			newLocations.close();
		}

	}

	/**
	 * Push deletes to remote
	 * 
	 * @throws RemoteException
	 * @throws ToodledoException
	 * @throws IOException
	 */
	private void pushDeletedLocations() throws RemoteException, ToodledoException, IOException{

		Cursor deletedLocations = provider.query(LocationTable.contentUri, null, "localdeleted=1 and account=?",
				new String[] { account.name }, null);

		LocationsDeleteRequest locationsDeleteRequest = new LocationsDeleteRequest();
		locationsDeleteRequest.access_token = accessToken;

		try {
			while (deletedLocations.moveToNext()) {

				syncResult.stats.numEntries++;
				// Deletes are counted as updates in the sync stats.
				syncResult.stats.numUpdates++;

				LocationWrapper locationWrapper = new LocationWrapper();
				locationWrapper.readFromCursor(deletedLocations);
				locationsDeleteRequest.id = locationWrapper.getLocation().id;

				LocationsDeleteResponse response = api.deleteLocation(locationsDeleteRequest);

				// Removes rows by the server id the response reports as deleted, not by local _id.
				provider
						.delete(ToodledoSyncAdapter.addSyncAdapterParam(LocationTable.contentUri),
								"serverid=?", new String[] { String.valueOf(response.deleted) });

			}
		} finally {
			deletedLocations.close();
		}
	}

	/**
	 * Push any edited locations
	 * 
	 * @throws RemoteException
	 * @throws ToodledoException
	 * @throws IOException
	 */
	private void pushEditedLocations() throws RemoteException, ToodledoException, IOException{

		Cursor localEditedLocationsCursor = provider.query(LocationTable.contentUri, null,
				"localupdated=1 and account=?", new String[] { account.name }, null);

		// Reused for every row. All five fields are overwritten on each pass, and any new field
		// must be too.
		LocationsEditRequest request = new LocationsEditRequest();
		request.access_token = accessToken;

		try {
			while (localEditedLocationsCursor.moveToNext()) {
				syncResult.stats.numEntries++;
				syncResult.stats.numUpdates++;

				LocationWrapper locationWrapper = new LocationWrapper();
				locationWrapper.readFromCursor(localEditedLocationsCursor);

				request.id = locationWrapper.getLocation().id;
				request.name = locationWrapper.getLocation().name;
				request.description = locationWrapper.getLocation().description;
				request.lat = locationWrapper.getLocation().lat;
				request.lon = locationWrapper.getLocation().lon;

				try {
					LocationsEditResponse response = api.editLocation(request);

					// now update db so it keeps track as previously synced
					LocationWrapper serverWrapper = new LocationWrapper(account.name, response.location);

					// update
					provider.update(ToodledoSyncAdapter.addSyncAdapterParam(LocationTable.contentUri), serverWrapper
							.toContentValues(), "_id = ?", new String[] { Integer.toString(locationWrapper
							.getId()) });

				} catch (ToodledoInvalidException e) {
					// delete locally as it can't be updated on remote
					provider.delete(ToodledoSyncAdapter.syncAdapterUriForId(LocationTable.contentUri, locationWrapper
							.getId()), null, null);
				}

			}
		} finally {
			localEditedLocationsCursor.close();
		}

	}

	/**
	 * Get all locations from Toodledo and use to merge with any locations that are stored locally
	 * 
	 * @throws RemoteException
	 * @throws ToodledoException
	 * @throws IOException
	 */
	private void pullLocations() throws RemoteException, ToodledoException, IOException{
		// A fresh map for each pull; getPendingPair depends on it existing.
		pendingLocations = new HashMap<Long, SyncPair<LocationWrapper>>();

		// Perform merge of local and remote locations

		// Now go through and get all local locations to start
		Cursor localLocations = provider.query(LocationTable.contentUri, null, "account=?",
				new String[] { account.name }, null);
		while (localLocations.moveToNext()) {
			LocationWrapper locationWrapper = new LocationWrapper();
			locationWrapper.readFromCursor(localLocations);
			SyncPair<LocationWrapper> locationPair = getPendingPair(locationWrapper.getLocation().id);
			locationPair.local = locationWrapper;
		}
		localLocations.close();

		// get the remote locations
		LocationsGetRequest getLocationRequest = new LocationsGetRequest();
		getLocationRequest.access_token = accessToken;

		// Remote locations join the pairs of local rows with the same id.
		for (Location remoteLocation : api.getLocations(getLocationRequest).locations) {
			SyncPair<LocationWrapper> locationPair = getPendingPair(remoteLocation.id);
			locationPair.remote = new LocationWrapper(account.name, remoteLocation);

		}

		Set<Long> ids = pendingLocations.keySet();
		for (Long id : ids) {
			SyncPair<LocationWrapper> locationPair = pendingLocations.get(id);
			// Three cases. Remote only is inserted, local only is deleted, and both is overwritten
			// with remote values by local _id unless the row holds a local edit. Deletes here are not
			// counted in the stats.
			if (locationPair.local == null) {
				// remote has it but local does not, add locally
				provider.insert(ToodledoSyncAdapter.addSyncAdapterParam(LocationTable.contentUri),
						locationPair.remote.toContentValues());
				syncResult.stats.numInserts++;
			}
			else if (locationPair.remote == null) {
				// If no data on remote it has been deleted so delete local

				provider.delete(ToodledoSyncAdapter.syncAdapterUriForId(LocationTable.contentUri,
						locationPair.local.getId()), null, null);
			}
			else {
				// Is on both so update
				provider.update(ToodledoSyncAdapter.addSyncAdapterParam(LocationTable.contentUri),
						locationPair.remote.toContentValues(), "_id = ? and localupdated=0",
						new String[] { Integer.toString(locationPair.local.getId()) });
				syncResult.stats.numUpdates++;
			}
		}

	}

}
