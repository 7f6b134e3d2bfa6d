/*
 * Declares an empty class with no members, state or behavior.
 */
package com.amazon.apay.common.manager

class AppConfigManager
