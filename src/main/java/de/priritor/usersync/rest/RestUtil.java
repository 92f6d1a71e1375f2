package de.priritor.usersync.rest;

import de.priritor.reconfigure.api.RestfulTableResultEntity;

import java.util.List;

import javax.ws.rs.core.Response;

/**
 * Helpers shared by the REST resources of user sync.
 */
public final class RestUtil {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private RestUtil() {
    }

    /**
     * Cuts one page out of the list and returns it with the full size for the table. With 25
     * items, page 2 and limit 10, the bounds are 20 to 25 and the page holds 5 items. With page 5,
     * the lower bound is capped at 25 and the page is empty. Calling subList on bounds outside
     * 0..size would throw, which is why both bounds are clamped first.
     */
    public static <T> Response cutToPage(List<T> resultList, int page, int limit) {
        // a page beyond the end of the list yields an empty page
        final int lowerLimit = Math.min(page * limit, resultList.size());
        int upperLimit = lowerLimit + limit;
        // Caps the end of the page at the list size, so the last page may be shorter than limit.
        if (upperLimit >= resultList.size()) {
            upperLimit = resultList.size();
        }
        // Happens only when limit is negative. For example, lower 10 and limit -5 would give an
        // end of 5. Raising the end to the lower bound turns this into an empty page instead of an
        // exception from subList.
        if (upperLimit < lowerLimit) {
            upperLimit = lowerLimit;
        }
        final List<T> listPage = resultList.subList(lowerLimit, upperLimit);
        // subList is a view of resultList, so the page holds the same elements as the full list.
        return new RestfulTableResultEntity(listPage, resultList.size()).toResponse();
    }
}
