package com.dalralix.birthday.models

/**
 * One birthday wish; the blank Wish() fills the list slot of the ad row.
 */
class Wish(val message: String = "")
