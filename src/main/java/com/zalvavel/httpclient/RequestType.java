/*
 * Catalogues the service operations the client can request. Each constant pairs an operation
 * string with a path under services/ and an item-required flag. The path is resolved through the
 * nested RequestPath enum to a fixed URL string when the constant is built.
 * RequestUrlBuilder.addRequest appends getUrl, then an item id when the request has one, then the
 * operation parameter with getOperation as its value.
 */
package com.zalvavel.httpclient;

public enum RequestType {

    EXECUTE_SCRIPT("execute", RequestPath.EXECUTIONS, false),
    EXECUTION_STATUS("status", RequestPath.EXECUTIONS, true),
    ABORT_EXECUTION("abort", RequestPath.EXECUTIONS, true),
    START_EXECUTION("start", RequestPath.EXECUTIONS, false),
    END_EXECUTION("end", RequestPath.EXECUTIONS, true),
    EXECUTE_COMMAND("command", RequestPath.EXECUTIONS, true),
    START_PLAY("startPlay", RequestPath.EXECUTIONS, true),
    STOP_PLAY("stopPlay", RequestPath.EXECUTIONS, true),

    /**
     * Reports and repositories both use download, and only the path (services/reports versus
     * services/repositories) tells the two URLs apart; list and info repeat across paths in the
     * same way.
     */
    DOWNLOAD_REPORT("download", RequestPath.REPORTS, true),
    REPORT_ATTACHMENTS("attachments", RequestPath.REPORTS, true),
    REPORT_IMAGE("image", RequestPath.REPORTS, true),
    REPORT_VIDEO("video", RequestPath.REPORTS, true),
    REPORT_NETWORK("network", RequestPath.REPORTS, true),
    REPORT_MONITOR("monitor", RequestPath.REPORTS, true),
    REPORT_LOG("log", RequestPath.REPORTS, true),
    REPORT_AUDIO_TEXT("audioText", RequestPath.REPORTS, true),
    REPORT_ACCESSIBILITY("accessibility", RequestPath.REPORTS, true),

    LIST_REPOSITORY_ITEMS("list", RequestPath.REPOSITORIES, true),
    UPLOAD_REPOSITORY_ITEM("upload", RequestPath.REPOSITORIES, true),
    DELETE_REPOSITORY_ITEM("delete", RequestPath.REPOSITORIES, true),
    DOWNLOAD_REPOSITORY_ITEM("download", RequestPath.REPOSITORIES, true),

    LIST_DEVICES("list", RequestPath.HANDSETS, false),
    /**
     * For example, DEVICE_INFO with item id abc yields services/handsets/abc?, followed by the
     * operation pair carrying info; LIST_DEVICES is marked as taking no item.
     */
    DEVICE_INFO("info", RequestPath.HANDSETS, true),

    LIST_CRADLES("list", RequestPath.CRADLES, false),
    CRADLE_INFO("info", RequestPath.CRADLES, true),

    USER_INFO("info", RequestPath.USERS, true),
    DELETE_USER("delete", RequestPath.USERS, true),
    ACTIVATE_USER("activate", RequestPath.USERS, true),
    DEACTIVATE_USER("deactivate", RequestPath.USERS, true),
    CREATE_USER("create", RequestPath.USERS, false),
    UPDATE_USER("update", RequestPath.USERS, true),
    CHANGE_PASSWORD("changePassword", RequestPath.USERS, true),
    LIST_USERS("list", RequestPath.USERS, false),
    ADD_ROLES("addRoles", RequestPath.USERS, true),
    REMOVE_ROLES("removeRoles", RequestPath.USERS, true),
    ADD_TOKENS("addTokens", RequestPath.USERS, true),
    REDUCE_TOKENS("reduceTokens", RequestPath.USERS, true),
    GET_TOKENS("getTokens", RequestPath.USERS, true),
    SET_TOKENS("setTokens", RequestPath.USERS, true),


    CREATE_GROUP("create", RequestPath.GROUPS, false),
    GROUP_INFO("info", RequestPath.GROUPS, true),
    DELETE_GROUP("delete", RequestPath.GROUPS, true),
    UPDATE_GROUP("update", RequestPath.GROUPS, true),
    LIST_GROUPS("list", RequestPath.GROUPS, false),

    SYSTEM_INFO("info", RequestPath.SYSTEMS, false),

    CREATE_RESERVATIONS("create", RequestPath.RESERVATIONS, false),
    UPDATE_RESERVATION("update", RequestPath.RESERVATIONS, true),
    DELETE_RESERVATION("delete", RequestPath.RESERVATIONS, true),
    RESERVATION_INFO("info", RequestPath.RESERVATIONS, true),
    LIST_RESERVATIONS("list", RequestPath.RESERVATIONS, false),
    TEMPLATES_RELOAD("reloadAll", RequestPath.TEMPLATES, false),

    CREATE_SCHEDULE("create",RequestPath.SCHEDULES,false),
    UPDATE_SCHEDULE("update",RequestPath.SCHEDULES,true),
    DELETE_SCHEDULE("delete",RequestPath.SCHEDULES,true),
    SCHEDULE_INFO("info", RequestPath.SCHEDULES, true),
    LIST_SCHEDULES("list",RequestPath.SCHEDULES,false),


    LIST_MESSAGEBOARD("messageList", RequestPath.MESSAGEBOARD, false),
    CREATE_MESSAGEBOARD("createMessage", RequestPath.MESSAGEBOARD, false),
    DELETE_MESSAGEBOARD("deleteMessage", RequestPath.MESSAGEBOARD, false);


    /**
     * This is a compile-time constant, so RequestPath's field initializer can read it while
     * RequestType's own static initialization, which builds the constants, is still running.
     */
    private static final String PATH_PREFIX = "services/";

    private String _operation;

    private String _url;

    /**
     * Exposed only through isItemRequired; addRequest appends an item id whenever the request
     * supplies one, whatever this flag says.
     */
    private boolean _itemRequired;

    /**
     * Resolves the path once, so getUrl returns the stored string without consulting RequestPath
     * again.
     */
    private RequestType(String operation, RequestPath path, boolean itemRequired) {
        _operation = operation;
        _url = path.asUrl();
        _itemRequired = itemRequired;
    }

    public String getOperation() {
        return _operation;
    }

    public String getUrl() {
        return _url;
    }

    public boolean isItemRequired() {
        return _itemRequired;
    }

    private enum RequestPath {
        EXECUTIONS, REPORTS, REPOSITORIES, HANDSETS, CRADLES, USERS, GROUPS, SYSTEMS, RESERVATIONS, TEMPLATES, SCHEDULES, MESSAGEBOARD;

        /**
         * Appends the lowercased constant name to the prefix, e.g. MESSAGEBOARD becomes
         * services/messageboard, with no trailing slash.
         */
        private String _url = RequestType.PATH_PREFIX + name().toLowerCase();

        public String asUrl() {
            return _url;
        }
    }
}
