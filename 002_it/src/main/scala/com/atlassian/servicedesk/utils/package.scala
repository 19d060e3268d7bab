// Page objects (own code): the announcement pop-up under the package name the Scala callers use.
package com.atlassian.servicedesk

package object utils {
  type JiraInsiderPopUp = com.atlassian.servicedesk.util.JiraInsiderPopUp
}
