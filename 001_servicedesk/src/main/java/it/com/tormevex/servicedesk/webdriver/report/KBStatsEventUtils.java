/*
 * Builds BrowserEventBean analytics events for knowledge-base page views and "helpful" clicks.
 * Both public builders pass an event name, the time delta and a property map to buildBrowserEvent.
 * The map holds the given ids joined by commas under service_desk_ids. KBEffectivenessReportTest
 * passes negative millisecond deltas to date events in the past.
 */
package it.com.tormevex.servicedesk.webdriver.report;

import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.client.analytics.request.BrowserEventBean;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

final class KBStatsEventUtils extends BaseServiceDeskWebDriverTest
{

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private KBStatsEventUtils()
    {
    }

    public static BrowserEventBean buildKbViewEvent(final long timeDelta, final int... serviceDeskIds)
    {
        return buildBrowserEvent("stats.event.kb.page.viewed", timeDelta, createStatsEventPropertyMap(serviceDeskIds));
    }

    public static BrowserEventBean buildKbHelpfulEvent(final long timeDelta, final int... serviceDeskIds)
    {
        return buildBrowserEvent("stats.event.kb.helpful.clicked", timeDelta, createStatsEventPropertyMap(serviceDeskIds));
    }

    private static BrowserEventBean buildBrowserEvent(final String name, final long timeDelta, final Map<String, String> properties)
    {
        return new BrowserEventBean(name, properties, timeDelta);
    }

    /**
     * Throws IllegalArgumentException when no ids are given, whether null or empty. For example,
     * ids (3, 17) become "3,17", and a single id 5 becomes "5". Each call returns a new map.
     */
    private static Map<String, String> createStatsEventPropertyMap(final int... serviceDeskIds)
    {
        if (serviceDeskIds == null || serviceDeskIds.length == 0)
        {
            throw new IllegalArgumentException("Service desk id must not be empty");
        }

        final List<String> serviceDeskIdsAsString = Arrays.stream(serviceDeskIds)
                .mapToObj(Integer::toString)
                .collect(Collectors.toList());

        final HashMap<String, String> properties = Maps.newHashMap();
        properties.put("service_desk_ids", StringUtils.join(serviceDeskIdsAsString, ","));

        return properties;
    }
}
