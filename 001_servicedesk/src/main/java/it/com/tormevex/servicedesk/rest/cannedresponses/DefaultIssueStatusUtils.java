/*
 * Maps a project template and the allow-unassigned setting to the status a new issue is expected
 * to start in; only the classic template is handled.
 */
package it.com.tormevex.servicedesk.rest.cannedresponses;

import com.atlassian.servicedesk.util.SDTemplateType;

final class DefaultIssueStatusUtils
{
    private static final String STATUS_WHEN_UNASSIGNED_ALLOWED = "Waiting for support";
    private static final String STATUS_WHEN_UNASSIGNED_NOT_ALLOWED = "Waiting for Triage";

    private DefaultIssueStatusUtils()
    {
    }

    static String resolveDefaultIssueStatus(SDTemplateType projectTemplate, boolean allowUnassigned)
    {
        if (projectTemplate == SDTemplateType.CLASSIC)
        {
            return allowUnassigned ? STATUS_WHEN_UNASSIGNED_ALLOWED : STATUS_WHEN_UNASSIGNED_NOT_ALLOWED;
        }
        // Any other template fails fast instead of returning a guessed status.
        throw new IllegalStateException("Method not implemented for this template: " + projectTemplate);
    }
}
