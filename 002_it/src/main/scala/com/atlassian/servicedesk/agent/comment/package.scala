// Page objects (own code): the edit comment dialog (with its "add to issue only" submit) under the package name its Scala caller uses.
package com.atlassian.servicedesk.agent

package object comment {
  type EditCommentDialog = com.atlassian.jira.pageobjects.pages.viewissue.EditCommentDialog
}
