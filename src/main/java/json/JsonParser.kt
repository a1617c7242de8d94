package json

/** JSON to and from objects: Gson (fromJson(String, Class), toJson(Any)). */
typealias JsonParser = com.google.gson.Gson
