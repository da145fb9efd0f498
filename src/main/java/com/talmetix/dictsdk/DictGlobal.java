/*
 * Package-wide mutable settings shared by the SDK classes: debug flag, version, installed state,
 * broadcast action and package names, and error texts DictView compares with replies.
 */
package com.talmetix.dictsdk;

class DictGlobal {
    static boolean debug = true;
    static String version;
    static boolean AppExist;
    static String searchAction = "com.talmetix.dict_search";
    static String resultAction = "com.talmetix.dict_result";
    static String dictPackage = "com.talmetix.inkbook.inbookdictionary";
    static String widgetNeedUpdate = "com.talmetix.need_update";

    @SuppressWarnings("SpellCheckingInspection")
    static String requestNullData = "Some data is null";
    static String noDumps = "No installed dumps";
    static String getRequestNull = "No data in intent";
    static String itemNotFound = "Item not found";
}
