// Page object (own code): the dialog listing a project's customer channels (portal, email), opened from the agent view's sidebar.
package com.atlassian.servicedesk.agent.customer

import com.atlassian.jira.pageobjects.dialogs.FormDialog

class CustomerChannelsDialog extends FormDialog("sd-customer-channels-dialog")
