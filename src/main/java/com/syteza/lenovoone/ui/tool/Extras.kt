package com.syteza.lenovoone.ui.tool

/**
 * What the send screen shows: the remote's name and the files (content URIs as strings) with
 * their MIME types, either of which may be absent.
 */
data class Extras(val name: String, val mime: Array<String>?, val uris: Array<String>?)
