// Page objects (own code): the queue pages under their older package name.
package com.atlassian.servicedesk

package object queues {
  type QueuesPage = com.atlassian.servicedesk.agent.queues.QueuesPage
  type EditQueueForm = com.atlassian.servicedesk.agent.queues.EditQueueForm
  type DirtyQueueEditDialog = com.atlassian.servicedesk.agent.queues.DirtyQueueEditDialog
}
