/*
 * Names an option; ServiceInfo keeps these in its options map.
 */
package com.raldanor.model.service

interface OptionInfo {
    val name: String
}
