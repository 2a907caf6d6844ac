package com.raldanor.service

private const val DEFAULT_TIME_TO_LIVE = 1000 * 60 * 60 * 24L /* 24hrs */
