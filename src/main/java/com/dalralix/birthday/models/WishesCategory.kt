/*
 * Five fixed names, indexed like the menu rows, so row 1 opens the second.
 */
package com.dalralix.birthday.models

/**
 * The main menu's categories; each name is also the category of its wishes in the database.
 */
object WishesCategory {
    val categories = arrayListOf("For mom", "For dad", "For a friend", "For a colleague", "For a child")
}
