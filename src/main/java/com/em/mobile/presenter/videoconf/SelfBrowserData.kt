/*
 * Mutable holder for the settings of an in-app browser page; as a data class it gets equality,
 * copy and component functions.
 */
package com.em.mobile.presenter.videoconf

data class SelfBrowserData(var apptype: String,
                           var needsession: String,
                           var url:String,
                           var title:String,
                           var fromType:Integer,
                           var appIdString:String,
                           var showTypeString:String)
