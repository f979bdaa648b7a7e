package com.caltavex.mytoodle.toodledo;

import android.os.Build;
import android.util.Log;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.caltavex.mytoodle.toodledo.model.AccountGetRequest;
import com.caltavex.mytoodle.toodledo.model.AccountGetResponse;
import com.caltavex.mytoodle.toodledo.model.Collaborator;
import com.caltavex.mytoodle.toodledo.model.CollaboratorsGetRequest;
import com.caltavex.mytoodle.toodledo.model.CollaboratorsGetResponse;
import com.caltavex.mytoodle.toodledo.model.Context;
import com.caltavex.mytoodle.toodledo.model.ContextsAddRequest;
import com.caltavex.mytoodle.toodledo.model.ContextsAddResponse;
import com.caltavex.mytoodle.toodledo.model.ContextsDeleteRequest;
import com.caltavex.mytoodle.toodledo.model.ContextsDeleteResponse;
import com.caltavex.mytoodle.toodledo.model.ContextsEditRequest;
import com.caltavex.mytoodle.toodledo.model.ContextsEditResponse;
import com.caltavex.mytoodle.toodledo.model.ContextsGetRequest;
import com.caltavex.mytoodle.toodledo.model.ContextsGetResponse;
import com.caltavex.mytoodle.toodledo.model.Folder;
import com.caltavex.mytoodle.toodledo.model.FoldersAddRequest;
import com.caltavex.mytoodle.toodledo.model.FoldersAddResponse;
import com.caltavex.mytoodle.toodledo.model.FoldersDeleteRequest;
import com.caltavex.mytoodle.toodledo.model.FoldersDeleteResponse;
import com.caltavex.mytoodle.toodledo.model.FoldersEditRequest;
import com.caltavex.mytoodle.toodledo.model.FoldersEditResponse;
import com.caltavex.mytoodle.toodledo.model.FoldersGetRequest;
import com.caltavex.mytoodle.toodledo.model.FoldersGetResponse;
import com.caltavex.mytoodle.toodledo.model.Goal;
import com.caltavex.mytoodle.toodledo.model.GoalsAddRequest;
import com.caltavex.mytoodle.toodledo.model.GoalsAddResponse;
import com.caltavex.mytoodle.toodledo.model.GoalsDeleteRequest;
import com.caltavex.mytoodle.toodledo.model.GoalsDeleteResponse;
import com.caltavex.mytoodle.toodledo.model.GoalsEditRequest;
import com.caltavex.mytoodle.toodledo.model.GoalsEditResponse;
import com.caltavex.mytoodle.toodledo.model.GoalsGetRequest;
import com.caltavex.mytoodle.toodledo.model.GoalsGetResponse;
import com.caltavex.mytoodle.toodledo.model.IdOrError;
import com.caltavex.mytoodle.toodledo.model.Location;
import com.caltavex.mytoodle.toodledo.model.LocationsAddRequest;
import com.caltavex.mytoodle.toodledo.model.LocationsAddResponse;
import com.caltavex.mytoodle.toodledo.model.LocationsDeleteRequest;
import com.caltavex.mytoodle.toodledo.model.LocationsDeleteResponse;
import com.caltavex.mytoodle.toodledo.model.LocationsEditRequest;
import com.caltavex.mytoodle.toodledo.model.LocationsEditResponse;
import com.caltavex.mytoodle.toodledo.model.LocationsGetRequest;
import com.caltavex.mytoodle.toodledo.model.LocationsGetResponse;
import com.caltavex.mytoodle.toodledo.model.Notebook;
import com.caltavex.mytoodle.toodledo.model.NotebooksAddRequest;
import com.caltavex.mytoodle.toodledo.model.NotebooksAddResponse;
import com.caltavex.mytoodle.toodledo.model.NotebooksDeleteRequest;
import com.caltavex.mytoodle.toodledo.model.NotebooksDeleteResponse;
import com.caltavex.mytoodle.toodledo.model.NotebooksDeletedRequest;
import com.caltavex.mytoodle.toodledo.model.NotebooksDeletedResponse;
import com.caltavex.mytoodle.toodledo.model.NotebooksEditRequest;
import com.caltavex.mytoodle.toodledo.model.NotebooksEditResponse;
import com.caltavex.mytoodle.toodledo.model.NotebooksGetRequest;
import com.caltavex.mytoodle.toodledo.model.NotebooksGetResponse;
import com.caltavex.mytoodle.toodledo.model.ReassignRequest;
import com.caltavex.mytoodle.toodledo.model.ReassignResponse;
import com.caltavex.mytoodle.toodledo.model.RemoveMeRequest;
import com.caltavex.mytoodle.toodledo.model.RemoveMeResponse;
import com.caltavex.mytoodle.toodledo.model.Repeat;
import com.caltavex.mytoodle.toodledo.model.SavedSearch;
import com.caltavex.mytoodle.toodledo.model.SavedSearchesGetRequest;
import com.caltavex.mytoodle.toodledo.model.SavedSearchesGetResponse;
import com.caltavex.mytoodle.toodledo.model.ShareRequest;
import com.caltavex.mytoodle.toodledo.model.ShareResponse;
import com.caltavex.mytoodle.toodledo.model.Task;
import com.caltavex.mytoodle.toodledo.model.TasksAddRequest;
import com.caltavex.mytoodle.toodledo.model.TasksAddResponse;
import com.caltavex.mytoodle.toodledo.model.TasksDeleteRequest;
import com.caltavex.mytoodle.toodledo.model.TasksDeleteResponse;
import com.caltavex.mytoodle.toodledo.model.TasksDeletedRequest;
import com.caltavex.mytoodle.toodledo.model.TasksDeletedResponse;
import com.caltavex.mytoodle.toodledo.model.TasksEditRequest;
import com.caltavex.mytoodle.toodledo.model.TasksEditResponse;
import com.caltavex.mytoodle.toodledo.model.TasksGetRequest;
import com.caltavex.mytoodle.toodledo.model.TasksGetResponse;
import com.caltavex.mytoodle.toodledo.model.TasksGetResponseHeader;
import com.caltavex.mytoodle.toodledo.model.ToodledoError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The Toodledo API client.
 */
public class ToodledoClient {
    private static final String API = System.getProperty("mytoodle.api", "https://api.toodledo.com/3/");
    private static final String OAUTH2 = API + "account/authorize.php";
    private static final String TOKEN = API + "account/token.php";
    private static final String ACCOUNT = API + "account/get.php";
    private static final String TASKS_GET = API + "tasks/get.php";
    private static final String TASKS_DELETED = API + "tasks/deleted.php";
    private static final String TASKS_EDIT = API + "tasks/edit.php";
    private static final String TASKS_DELETE = API + "tasks/delete.php";
    private static final String TASKS_ADD = API + "tasks/add.php";
    private static final String NOTES_GET = API + "notes/get.php";
    private static final String NOTES_DELETED = API + "notes/deleted.php";
    private static final String NOTES_EDIT = API + "notes/edit.php";
    private static final String NOTES_DELETE = API + "notes/delete.php";
    private static final String NOTES_ADD = API + "notes/add.php";
    private static final String FOLDER_GET = API + "folders/get.php";
    private static final String FOLDER_ADD = API + "folders/add.php";
    private static final String FOLDER_EDIT = API + "folders/edit.php";
    private static final String FOLDER_DELETE = API + "folders/delete.php";
    private static final String CONTEXT_GET = API + "contexts/get.php";
    private static final String CONTEXT_ADD = API + "contexts/add.php";
    private static final String CONTEXT_EDIT = API + "contexts/edit.php";
    private static final String CONTEXT_DELETE = API + "contexts/delete.php";
    private static final String GOAL_GET = API + "goals/get.php";
    private static final String GOAL_ADD = API + "goals/add.php";
    private static final String GOAL_EDIT = API + "goals/edit.php";
    private static final String GOAL_DELETE = API + "goals/delete.php";
    private static final String LOCATION_GET = API + "locations/get.php";
    private static final String LOCATION_ADD = API + "locations/add.php";
    private static final String LOCATION_EDIT = API + "locations/edit.php";
    private static final String LOCATION_DELETE = API + "locations/delete.php";
    private static final String SAVED_SEARCH_GET = API + "tasks/search.php";
    private static final String COLLABORATORS = API + "account/collaborators.php";
    private static final String REASSIGN = API + "tasks/reassign.php";
    private static final String SHARE = API + "tasks/share.php";
    private static final String REMOVE_ME = API + "tasks/removeme.php";

    /**
     * The scopes requested at authorization time. A scope removed here will be missing from tokens
     * obtained later.
     */
    private static final String[] scopes = {"basic", "tasks", "notes", "outlines", "lists", "share", "write"};
    private ToodledoTransport transport;
    /**
     * Application version
     */
    private int version;
    /**
     * One Gson instance serves every call. Gson holds no per-call state and may be shared across
     * threads.
     */
    private Gson gson = new Gson();

    /**
     * Creates a toodledo client.
     *
     * @param transport the transport
     * @param version the application version
     */
    public ToodledoClient(ToodledoTransport transport, int version) {
        // The transport carries out every request body built below. This class only encodes the
        // requests and parses the responses.
        this.transport = transport;
        // Read only when building the token requests in fetchToken and refreshToken.
        this.version = version;
    }

    /**
     * Converts each task's repeat value to an rrule, unless it already
     * contains "FREQ=" or "PARENT".
     *
     * @param tasks the tasks to convert
     */
    private static void convertRepeatsToRRule(Collection<Task> tasks) {
        for (Task task : tasks) {
            // Values that already hold "FREQ=" or that hold "PARENT" are left as they are. So
            // running this twice over the same tasks does not convert twice, as long as the
            // converted value contains "FREQ=". Throws NullPointerException if a task's repeat is
            // null.
            if (!task.repeat.contains("FREQ=") && !task.repeat.contains("PARENT")) {
                // A repeatfrom of 1 is passed as true to the conversion. Any other value,
                // including 0, is passed as false.
                int repeatFrom = task.repeatfrom;
                // Changes the caller's Task objects in place. After addTasks or editTasks the
                // request's tasks hold the converted rule, not the text that was passed in.
                task.repeat = Repeat.convertToRRule(task.repeat, repeatFrom == 1);
            }
        }
    }

    /**
     * Sets repeatfrom to 1 when the repeat field contains "FROMCOMP",
     * otherwise to 0.
     *
     * @param tasks the tasks to read
     */
    private static void readRepeatFrom(Collection<Task> tasks) {
        for (Task task : tasks) {
            // Overwrites whatever repeatfrom the server sent, using only the repeat text. Example:
            // "FREQ=WEEKLY;FROMCOMP" gives 1 and "FREQ=WEEKLY" gives 0. A null repeat throws
            // NullPointerException.
            task.repeatfrom = task.repeat.contains("FROMCOMP") ? 1 : 0;
        }
    }

    /**
     * Throws an appropriate ToodledoException if the response body contains
     * an error.
     *
     * @param body the response body
     * @throws ToodledoException if an error exists
     */
    private void checkError(String body) throws ToodledoException {
        // Every public call runs this before it reads the body as an array or object. An error
        // body is a single object, so doing this after getAsJsonArray would surface an
        // IllegalStateException instead of the typed error.
        try {
            // A plain substring test, so a body that only mentions both words (say, inside a task
            // title) also enters here. When that body does not parse as a ToodledoError, the catch
            // below swallows the error and the caller parses the body as usual.
            if (body.contains("errorCode") && body.contains("errorDesc")) {
                ToodledoError error = gson.fromJson(body, ToodledoError.class);
                // Maps the server's numeric code to a specific exception type. Any code not
                // listed, including new ones, falls through to the generic ToodledoException, so a
                // catch of that type still sees them.
                switch (error.errorCode) {
                    case ToodledoError.UNKNOWN_ERROR:
                        throw new ToodledoRateException(error);
                    case ToodledoError.NO_ACCESS_TOKEN:
                        throw new ToodledoServerException(error);
                    case ToodledoError.INVALID_ACCESS_TOKEN:
                        throw new ToodledoAuthException(error);
                    case ToodledoError.FOLDER_NAME_EXISTS:
                        throw new ToodledoLimitException(error);
                    case ToodledoError.CONTEXT_NAME_EXISTS:
                        throw new ToodledoQuotaException(error);
                    case ToodledoError.GOAL_NAME_EXISTS:
                        throw new ToodledoNotFoundException(error);
                    case ToodledoError.LOCATION_NAME_EXISTS:
                        throw new ToodledoInvalidException(error);
                    case ToodledoError.INVALID_COLLABORATOR:
                        throw new ToodledoConflictException(error);
                    case ToodledoError.UNABLE_TO_REASSIGN_OR_SHARE_TASK:
                        throw new ToodledoTimeoutException(error);
                    default:
                        throw new ToodledoException(error);
                }
            }
        } catch (JsonSyntaxException e) {
            //Ignore parse exception
        }
    }

    /**
     * Returns the account/get response.
     *
     * @param request the request
     * @return the account/get response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public AccountGetResponse getAccount(AccountGetRequest request)
            throws ToodledoException, IOException {
        // The account response is a single object, so it is read directly.
        String response = transport.send(ACCOUNT, FormEncoder.encode(request));
        checkError(response);
        return gson.fromJson(response, AccountGetResponse.class);
    }

    /**
     * Returns the tasks/get response.
     *
     * @param request the request
     * @return the tasks/get response
     * @throws ToodledoException on err
     */
    public TasksGetResponse getTasks(TasksGetRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(TASKS_GET, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        // The tasks/get body is an array whose element 0 is a header object. Task rows start at
        // index 1, so an empty result is an array of length 1.
        JsonArray array = parser.parse(response).getAsJsonArray();
        TasksGetResponse ret = new TasksGetResponse();
        // Header fields come from element 0 only.
        ret.header = gson.fromJson(array.get(0), TasksGetResponseHeader.class);
        ret.tasks = new ArrayList<Task>();
        for (int i = 1; i < array.size(); i++) {
            JsonElement e = array.get(i);
            try {
                Task t = gson.fromJson(e, Task.class);
                // hasAttachment is derived from the raw JSON, not from a typed field. An
                // "attachment" array with at least one entry gives 1. An empty array, a missing
                // key or a non-array value gives 0. For example, [] gives 0 and [{...},{...}]
                // gives 1.
                if (e.isJsonObject()) {
                    JsonObject jo = (JsonObject) e;
                    JsonElement att = jo.get("attachment");
                    if (att != null && att.isJsonArray()) {
                        // Only the size of the attachment array is used. Its contents are not
                        // read.
                        int attachmentCount = ((JsonArray) att).size();
                        if (attachmentCount == 0) {
                            t.hasAttachment = 0;
                        } else {
                            t.hasAttachment = 1;
                        }
                    } else {
                        // Also covers an "attachment" that is a string or a number rather than an
                        // array.
                        t.hasAttachment = 0;
                    }
                }
                ret.tasks.add(t);
            } catch (JsonSyntaxException exc) {
                // Turns a malformed row into an unchecked exception that carries the row's raw
                // JSON. One bad row aborts the whole call and drops the tasks already parsed.
                throw new RuntimeException("failed to parse task:" + e.toString());
            }
        }
        // Runs after all rows are parsed, so every returned task has repeatfrom derived from its
        // repeat text.
        readRepeatFrom(ret.tasks);
        return ret;
    }

    /**
     * Returns the notes/get response.
     *
     * @param request the request
     * @return the notes/get response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public NotebooksGetResponse getNotebooks(NotebooksGetRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(NOTES_GET, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        NotebooksGetResponse ret = new NotebooksGetResponse();
        // Notes share the tasks header shape, so the same header class is reused. Note rows start
        // at index 1.
        ret.header = gson.fromJson(array.get(0), TasksGetResponseHeader.class);
        ret.notes = new ArrayList<Notebook>();
        for (int i = 1; i < array.size(); i++) {
            // Notes get no repeat handling, unlike tasks.
            ret.notes.add(gson.fromJson(array.get(i), Notebook.class));
        }
        return ret;
    }

    /**
     * Returns the tasks/deleted response.
     *
     * @param request the request
     * @return the tasks/deleted response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public TasksDeletedResponse getDeletedTasks(TasksDeletedRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(TASKS_DELETED, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        TasksDeletedResponse ret = new TasksDeletedResponse();
        // Element 0 is an object holding "num". Deleted rows follow from index 1.
        ret.num = array.get(0).getAsJsonObject().get("num").getAsInt();
        ret.tasks = new ArrayList<Task>();
        for (int i = 1; i < array.size(); i++) {
            ret.tasks.add(gson.fromJson(array.get(i), Task.class));
        }
        // Deleted tasks get the same repeatfrom derivation as fetched tasks.
        readRepeatFrom(ret.tasks);
        return ret;
    }

    /**
     * Returns the notes/deleted response.
     *
     * @param request the request
     * @return the notes/deleted response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public NotebooksDeletedResponse getDeletedNotebooks(NotebooksDeletedRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(NOTES_DELETED, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        NotebooksDeletedResponse ret = new NotebooksDeletedResponse();
        ret.num = array.get(0).getAsJsonObject().get("num").getAsInt();
        ret.notes = new ArrayList<Notebook>();
        for (int i = 1; i < array.size(); i++) {
            ret.notes.add(gson.fromJson(array.get(i), Notebook.class));
        }
        return ret;
    }

    /**
     * Returns the tasks/edit response.
     *
     * @param request the request
     * @return the tasks/edit response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public TasksEditResponse editTasks(TasksEditRequest request)
            throws ToodledoException, IOException {
        // Converts repeats before encoding so the server receives rule text. The request's tasks
        // are changed in place.
        convertRepeatsToRRule(request.tasks);
        String response = transport.send(TASKS_EDIT, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        TasksEditResponse ret = new TasksEditResponse();
        ret.tasks = new ArrayList<Task>();
        // The edit, add and delete responses have no header element, so parsing starts at index 0.
        // Starting at 1 here would drop the first result.
        for (int i = 0; i < array.size(); i++) {
            ret.tasks.add(gson.fromJson(array.get(i), Task.class));
        }
        readRepeatFrom(ret.tasks);
        return ret;
    }

    /**
     * Returns the notes/edit response.
     *
     * @param request the request
     * @return the notes/edit response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public NotebooksEditResponse editNotebooks(NotebooksEditRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(NOTES_EDIT, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        NotebooksEditResponse ret = new NotebooksEditResponse();
        ret.notes = new ArrayList<Notebook>();
        for (int i = 0; i < array.size(); i++) {
            ret.notes.add(gson.fromJson(array.get(i), Notebook.class));
        }
        return ret;
    }

    /**
     * Returns the tasks/delete response.
     *
     * @param request the request
     * @return the tasks/delete response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public TasksDeleteResponse deleteTasks(TasksDeleteRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(TASKS_DELETE, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        TasksDeleteResponse ret = new TasksDeleteResponse();
        ret.tasks = new ArrayList<IdOrError>();
        for (int i = 0; i < array.size(); i++) {
            // Each entry is read as IdOrError, so one failed delete shows up in its own slot
            // rather than failing the whole call.
            ret.tasks.add(gson.fromJson(array.get(i), IdOrError.class));
        }
        return ret;
    }

    /**
     * Returns the notes/delete response.
     *
     * @param request the request
     * @return the notes/delete response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public NotebooksDeleteResponse deleteNotebooks(NotebooksDeleteRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(NOTES_DELETE, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        NotebooksDeleteResponse ret = new NotebooksDeleteResponse();
        ret.notes = new ArrayList<IdOrError>();
        for (int i = 0; i < array.size(); i++) {
            ret.notes.add(gson.fromJson(array.get(i), IdOrError.class));
        }
        return ret;
    }

    /**
     * Returns the tasks/add response.
     *
     * @param request the request
     * @return the tasks/add response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public TasksAddResponse addTasks(TasksAddRequest request)
            throws ToodledoException, IOException {
        // Same ordering as in editTasks: convert the repeats first, then encode the request.
        convertRepeatsToRRule(request.tasks);
        String response = transport.send(TASKS_ADD, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        TasksAddResponse ret = new TasksAddResponse();
        ret.tasks = new ArrayList<Task>();
        for (int i = 0; i < array.size(); i++) {
            ret.tasks.add(gson.fromJson(array.get(i), Task.class));
        }
        readRepeatFrom(ret.tasks);
        return ret;
    }

    /**
     * Returns the notes/add response.
     *
     * @param request the request
     * @return the notes/add response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public NotebooksAddResponse addNotebooks(NotebooksAddRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(NOTES_ADD, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        NotebooksAddResponse ret = new NotebooksAddResponse();
        ret.notes = new ArrayList<Notebook>();
        for (int i = 0; i < array.size(); i++) {
            ret.notes.add(gson.fromJson(array.get(i), Notebook.class));
        }
        return ret;
    }

    /**
     * Returns the folders/get response.
     *
     * @param request the request
     * @return the folders/get response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public FoldersGetResponse getFolders(FoldersGetRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(FOLDER_GET, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        FoldersGetResponse ret = new FoldersGetResponse();
        ret.folders = new ArrayList<Folder>();
        for (int i = 0; i < array.size(); i++) {
            ret.folders.add(gson.fromJson(array.get(i), Folder.class));
        }
        return ret;
    }

    /**
     * Returns the folders/add response.
     *
     * @param request the request
     * @return the folders/add response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public FoldersAddResponse addFolder(FoldersAddRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(FOLDER_ADD, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        FoldersAddResponse ret = new FoldersAddResponse();
        // Only element 0 is read. Any further elements are ignored. An empty array throws
        // IndexOutOfBoundsException.
        ret.folder = gson.fromJson(array.get(0), Folder.class);
        return ret;
    }

    /**
     * Returns the folders/edit response.
     *
     * @param request the request
     * @return the folders/edit response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public FoldersEditResponse editFolder(FoldersEditRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(FOLDER_EDIT, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        FoldersEditResponse ret = new FoldersEditResponse();
        ret.folder = gson.fromJson(array.get(0), Folder.class);
        return ret;
    }

    /**
     * Returns the folders/delete response.
     *
     * @param request the request
     * @return the folders/delete response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public FoldersDeleteResponse deleteFolder(FoldersDeleteRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(FOLDER_DELETE, FormEncoder.encode(request));
        checkError(response);
        // The delete response is an object, not an array, so it is read directly with no index
        // handling.
        return gson.fromJson(response, FoldersDeleteResponse.class);
    }

    /**
     * Returns the contexts/get response.
     *
     * @param request the request
     * @return the contexts/get response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public ContextsGetResponse getContexts(ContextsGetRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(CONTEXT_GET, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        ContextsGetResponse ret = new ContextsGetResponse();
        ret.contexts = new ArrayList<Context>();
        for (int i = 0; i < array.size(); i++) {
            ret.contexts.add(gson.fromJson(array.get(i), Context.class));
        }
        return ret;
    }

    /**
     * Returns the contexts/add response.
     *
     * @param request the request
     * @return the contexts/add response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public ContextsAddResponse addContext(ContextsAddRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(CONTEXT_ADD, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        ContextsAddResponse ret = new ContextsAddResponse();
        ret.context = gson.fromJson(array.get(0), Context.class);
        return ret;
    }

    /**
     * Returns the contexts/edit response.
     *
     * @param request the request
     * @return the contexts/edit response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public ContextsEditResponse editContext(ContextsEditRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(CONTEXT_EDIT, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        ContextsEditResponse ret = new ContextsEditResponse();
        ret.context = gson.fromJson(array.get(0), Context.class);
        return ret;
    }

    /**
     * Returns the contexts/delete response.
     *
     * @param request the request
     * @return the contexts/delete response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public ContextsDeleteResponse deleteContext(ContextsDeleteRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(CONTEXT_DELETE, FormEncoder.encode(request));
        checkError(response);
        return gson.fromJson(response, ContextsDeleteResponse.class);
    }

    /**
     * Returns the goals/get response.
     *
     * @param request the request
     * @return the goals/get response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public GoalsGetResponse getGoals(GoalsGetRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(GOAL_GET, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        GoalsGetResponse ret = new GoalsGetResponse();
        ret.goals = new ArrayList<Goal>();
        for (int i = 0; i < array.size(); i++) {
            ret.goals.add(gson.fromJson(array.get(i), Goal.class));
        }
        return ret;
    }

    /**
     * Returns the goals/add response.
     *
     * @param request the request
     * @return the goals/add response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public GoalsAddResponse addGoal(GoalsAddRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(GOAL_ADD, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        GoalsAddResponse ret = new GoalsAddResponse();
        ret.goal = gson.fromJson(array.get(0), Goal.class);
        return ret;
    }

    /**
     * Returns the goals/edit response.
     *
     * @param request the request
     * @return the goals/edit response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public GoalsEditResponse editGoal(GoalsEditRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(GOAL_EDIT, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        GoalsEditResponse ret = new GoalsEditResponse();
        ret.goal = gson.fromJson(array.get(0), Goal.class);
        return ret;
    }

    /**
     * Returns the goals/delete response.
     *
     * @param request the request
     * @return the goals/delete response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public GoalsDeleteResponse deleteGoal(GoalsDeleteRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(GOAL_DELETE, FormEncoder.encode(request));
        checkError(response);
        return gson.fromJson(response, GoalsDeleteResponse.class);
    }

    /**
     * Returns the locations/get response.
     *
     * @param request the request
     * @return the locations/get response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public LocationsGetResponse getLocations(LocationsGetRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(LOCATION_GET, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        LocationsGetResponse ret = new LocationsGetResponse();
        ret.locations = new ArrayList<Location>();
        for (int i = 0; i < array.size(); i++) {
            ret.locations.add(gson.fromJson(array.get(i), Location.class));
        }
        return ret;
    }

    /**
     * Returns the locations/add response.
     *
     * @param request the request
     * @return the locations/add response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public LocationsAddResponse addLocation(LocationsAddRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(LOCATION_ADD, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        LocationsAddResponse ret = new LocationsAddResponse();
        ret.location = gson.fromJson(array.get(0), Location.class);
        return ret;
    }

    /**
     * Returns the locations/edit response.
     *
     * @param request the request
     * @return the locations/edit response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public LocationsEditResponse editLocation(LocationsEditRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(LOCATION_EDIT, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        LocationsEditResponse ret = new LocationsEditResponse();
        ret.location = gson.fromJson(array.get(0), Location.class);
        return ret;
    }

    /**
     * Returns the locations/delete response.
     *
     * @param request the request
     * @return the locations/delete response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public LocationsDeleteResponse deleteLocation(LocationsDeleteRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(LOCATION_DELETE, FormEncoder.encode(request));
        checkError(response);
        return gson.fromJson(response, LocationsDeleteResponse.class);
    }

    /**
     * Returns the tasks/search response.
     *
     * @param request the request
     * @return the /tasks/search response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public SavedSearchesGetResponse getSavedSearches(SavedSearchesGetRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(SAVED_SEARCH_GET, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        // Unlike the other calls, this body is an object, keyed by each search's position. An
        // array body here throws ClassCastException.
        JsonObject obj = (JsonObject) parser.parse(response);
        SavedSearchesGetResponse ret = new SavedSearchesGetResponse();
        ret.searches = new ArrayList<SavedSearch>();
        // Entries are visited in the order they appear in the body. That order, not the numeric
        // key, sets the order of the returned list.
        Set<Map.Entry<String, JsonElement>> entries = obj.entrySet();
        for (Map.Entry<String, JsonElement> e : entries) {
            SavedSearch s = new SavedSearch();
            // Keys must be base-10 integers. A key such as "1" gives order 1, and a non-numeric
            // key throws NumberFormatException and aborts the call.
            s.order = Integer.parseInt(e.getKey());
            // Values that are not objects are skipped without logging.
            if (e.getValue().isJsonObject()) {
                JsonObject val = (JsonObject) e.getValue();
                JsonElement idEl = val.get("id");
                JsonElement nameEl = val.get("name");
                JsonElement boolEl = val.get("bool");
                JsonElement searchEl = val.get("search");
                // All four fields are needed. A search missing any of them is logged and left out,
                // while the rest are still returned.
                if (idEl == null || nameEl == null || boolEl == null || searchEl == null) {
                    //Value does not exist.  Ignore search.
                    Log.e("API", "Invalid saved search:" + e.getValue());
                } else {
                    s.id = idEl.getAsLong();
                    s.name = nameEl.getAsString();
                    // Read as a string whatever its JSON type, so a numeric bool arrives as its
                    // text form.
                    s.bool = boolEl.getAsString();
                    // The search criteria are kept as raw JSON text, not parsed into fields.
                    s.json = searchEl.toString();
                    ret.searches.add(s);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the account/collaborators response.
     *
     * @param request the request
     * @return the account/collaborators response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public CollaboratorsGetResponse getCollaborators(CollaboratorsGetRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(COLLABORATORS, FormEncoder.encode(request));
        checkError(response);

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(response).getAsJsonArray();
        CollaboratorsGetResponse ret = new CollaboratorsGetResponse();
        ret.collaborators = new ArrayList<Collaborator>();
        // Collaborators come back as a bare array with no header, starting at index 0.
        for (int i = 0; i < array.size(); i++) {
            ret.collaborators.add(gson.fromJson(array.get(i), Collaborator.class));
        }
        return ret;
    }

    /**
     * Returns the tasks/reassign response.
     *
     * @param request the request
     * @return the tasks/reassign response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public ReassignResponse reassignTasks(ReassignRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(REASSIGN, FormEncoder.encode(request));
        checkError(response);

        // The reassign response is read as a single object.
        return gson.fromJson(response, ReassignResponse.class);
    }

    /**
     * Returns the tasks/share response.
     *
     * @param request the request
     * @return the tasks/share response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public ShareResponse shareTasks(ShareRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(SHARE, FormEncoder.encode(request));
        checkError(response);

        // The share response is read as a single object.
        return gson.fromJson(response, ShareResponse.class);
    }

    /**
     * Calls toodledo's removeme api.
     *
     * @param request the request
     * @return the tasks/removeme response
     * @throws ToodledoException on err
     * @throws IOException on err
     */
    public RemoveMeResponse removeMe(RemoveMeRequest request)
            throws ToodledoException, IOException {
        String response = transport.send(REMOVE_ME, FormEncoder.encode(request));
        checkError(response);

        // The removeme response is read as a single object.
        return gson.fromJson(response, RemoveMeResponse.class);
    }

    /**
     * Builds URL to fetch login token, starting OAuth2 flow.
     *
     * @param key the value passed on to the authorization request
     * @return the url for fetching a token
     * @see ToodledoClient#fetchToken(String)
     */
    public String buildAuthUrl(String key) {
        // Only the "code" response type is listed. The one-time value it yields is what fetchToken
        // takes.
        String[] response = {"code"};
        return new AuthorizationCodeRequestUrl(OAUTH2, "YOUR_CLIENT_ID")
                .setState(key)
                .setScopes(Arrays.asList(scopes))
                .setResponseTypes(Arrays.asList(response))
                .build();
    }

    /**
     * Exchanges the one time authorization code for a token, finishing the
     * OAuth2 flow. Returns null if the server rejects the request.
     *
     * @param code the one time activation code
     * @return the auth token
     * @throws IOException on error
     */
    public TokenResponse fetchToken(String code) throws IOException {
        // Stays null unless the exchange below completes. Callers must check for null rather than
        // rely on an exception.
        TokenResponse token = null;

        try {
            // Swap Authorization Code for Access Token
            token = new AuthorizationCodeTokenRequest(new NetHttpTransport(),
                    GsonFactory.getDefaultInstance(),
                    new GenericUrl(TOKEN), code)
                    .setGrantType("authorization_code")
                    .setClientAuthentication(new BasicAuthentication("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"))
                    .set("vers", version)
                    .set("os", Build.VERSION.SDK_INT)
                    .set("device", deviceInfo())
                    .execute();
        } catch (TokenResponseException e) {
            // This branch and the one below only log. The method then returns null, while
            // IOException still propagates.
            if (e.getDetails() != null) {
                Log.e("API", "ErrorToString: " + e.getDetails());
            } else {
                Log.e("API", e.getMessage());
            }
        }
        return token;
    }

    /**
     * Exchanges a refresh token for a new token. Returns null if no refresh
     * token is given or the server rejects the request.
     *
     * @param refresh the refresh token
     * @return the auth token
     * @throws IOException on error
     */
    public TokenResponse refreshToken(String refresh) throws IOException {
        // Stays null on a null refresh token or a caught failure.
        TokenResponse token = null;

        // A null refresh token returns null without contacting the server.
        if (refresh != null) {
            try {
                // Swap Refresh Token for Access Token
                token = new RefreshTokenRequest(new NetHttpTransport(),
                        GsonFactory.getDefaultInstance(),
                        new GenericUrl(TOKEN), refresh)
                        .setGrantType("refresh_token")
                        .setClientAuthentication(new BasicAuthentication("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"))
                        .set("vers", version)
                        .set("os", Build.VERSION.SDK_INT)
                        .set("device", deviceInfo())
                        .execute();
            } catch (TokenResponseException e) {
                // As in fetchToken, this only logs and the method returns null.
                if (e.getDetails() != null) {
                    Log.e("API", "ErrorToString: " + e.getDetails());
                } else {
                    Log.e("API", e.getMessage());
                }
            }
        }

        return token;
    }

    /**
     * Joins the device's manufacturer, brand and board with commas. For example, manufacturer M,
     * brand B and board X give "M,B,X".
     */
    private String deviceInfo() {
        StringBuilder b = new StringBuilder();
        b.append(Build.MANUFACTURER)
                .append(",")
                .append(Build.BRAND)
                .append(",")
                .append(Build.BOARD);
        // A field that itself holds a comma is not escaped, so the result can have more than three
        // comma-separated parts.
        return b.toString();
    }

}
