/*
 * Names an action; ServiceInfo keeps these in its actions map.
 */
package com.raldanor.model.service

interface ActionInfo {
    val name: String
}
