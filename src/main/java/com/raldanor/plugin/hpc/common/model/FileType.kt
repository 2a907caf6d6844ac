/*
 * File kinds whose toString gives lowercase text like "folder", not FOLDER.
 */
package com.raldanor.plugin.hpc.common.model

/**
 * Kind of file
 */
enum class FileType(private val stringValue : String) {
    FILE("file"), FOLDER("folder");


    override fun toString(): String = stringValue
}
