// Page object (own code): the dialog that edits a comment on an issue, where an internal comment can be kept on the issue only.
package com.atlassian.servicedesk.agent.comment

import com.atlassian.jira.pageobjects.dialogs.FormDialog
import org.openqa.selenium.By

class EditCommentDialog extends FormDialog("edit-comment") {
  def addToIssueOnly(): Unit = submit(By.cssSelector(".sd-internal-submit"))
}
