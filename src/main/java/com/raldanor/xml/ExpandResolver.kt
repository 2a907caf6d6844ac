package com.raldanor.xml

import mu.KotlinLogging

private val log = KotlinLogging.logger {}
