// Page objects (own code): the open comment form of an issue's agent view, on its "reply to customer" tab and on its "internal comment" tab.
package com.atlassian.servicedesk.issue

import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import org.openqa.selenium.By

class ExpandedExternalComment extends ExpandedComment {
  override def typeComment(comment: String): ExpandedExternalComment = {
    super.typeComment(comment)
    this
  }

  def submit(): CollapsedComments = addPublicComment()

  def typeCommentAndSubmit(comment: String): CollapsedComments = typeCommentAndSubmit(comment, getExternalSubmitButton)

  /** True while the suggestions of a mention typed in the comment show. */
  def isMentionsVisibleTimed(): TimedCondition = elementFinder.find(By.id("mentionDropDown")).timed.isVisible

  def switchToInternal(): ExpandedInternalComment = {
    form.find(By.cssSelector(".js-sd-internal-comment")).click()
    pageBinder.bind(classOf[ExpandedInternalComment])
  }
}

class ExpandedInternalComment extends ExpandedComment {
  override def typeComment(comment: String): ExpandedInternalComment = {
    super.typeComment(comment)
    this
  }

  def submit(): CollapsedComments = addInternalComment()

  def typeCommentAndSubmit(comment: String): CollapsedComments = {
    typeComment(comment)
    val collapsed = submit()
    Poller.waitUntilTrue(elementFinder.find(By.id("issue_actions_container")).timed.hasText(comment))
    collapsed
  }
}
