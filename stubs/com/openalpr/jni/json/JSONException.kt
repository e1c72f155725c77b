// Stand-in for OpenALPR's Android binding (com.openalpr.jni), which no registry here serves.
package com.openalpr.jni.json

class JSONException(message: String) : Exception(message)
