package com.elmelio

/** A member of a group, named by the login under which the server knows the account. */
typealias User = String
