/*
 * Raised for truncated fields, bad record lengths and oversized frames.
 */
package com.elmelio

class ProtoException(message: String) : Exception(message)
