// Own constants: the request types of the restored Kudos service desk and the group they sit in.
package it.com.tormevex.servicedesk.data.constants

import it.com.tormevex.servicedesk.json.models.GroupResponse

trait RequestTypesConstants {
  // "default005" (Big Kudos - Detailed), "default006" (Big Kudos - Quick), "kudos", in portal order
  final val RT1Id = 3
  final val RT2Id = 2
  final val RT3Id = 1

  final val RTGroups = List(GroupResponse(1, "General"))
}
