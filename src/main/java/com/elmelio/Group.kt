/*
 * Bundles a group's id, name and member users into one data value.
 */
package com.elmelio

/**
 * Equality compares id, name and members, including member order.
 */
data class Group(val id: Long, val name: String, val members: List<User>)
