package de.priritor.reconfigure.api;

import de.priritor.reconfigure.Utils;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.Response;

/**
 * Serialized as the content/total pair expected by the frontend RestfulTable, where total may
 * exceed the page held in content.
 */
public class RestfulTableResultEntity<T> {

    private final ArrayList<T> content;
    private final int total;

    /**
     * Wraps the API response within the standard JSON group, which can be consumed by the RestfulTable classes
     * in the frontend.
     * @param content The request result contents for this entityGroupPath.
     * @param total The total count of available entities for this entityGroupPath.
     */
    public RestfulTableResultEntity(final Collection<T> content, final int total) {
        this.total = total;
        if (content != null) {
            // A copy is taken, so later changes to the caller's collection do not affect this
            // result.
            this.content = new ArrayList<T>(content);
        }
        else {
            // just in case it is null, make it an empty List
            this.content = new ArrayList<>();
        }
    }

    /**
     * Wraps the API response within the standard JSON group, which can be consumed by the RestfulTable classes
     * in the frontend. Calls {@link RestfulTableResultEntity#RestfulTableResultEntity(Collection, int)} with
     * {@code total = content.size()} if {@code content} is not null, or {@code total = 0} if {@code content is null}.
     * @param content The request result contents for this entityGroupPath.
     */
    public RestfulTableResultEntity(final Collection<T> content) {
        // For null content total becomes 0; otherwise it equals the number of items, e.g. 3 items
        // give total 3.
        this(content, content != null ? content.size() : 0);
    }

    /**
     * Gets the total number of available values in this collection.
     * @return the total number, as given at construction.
     */
    public int getTotal() {
        return total;
    }

    /**
     * Gets the content, which is always not null but may be an empty container.
     * @return the array with content, never null
     */
    public Collection<T> getContent() {
        return content;
    }

    /**
     * Helper method to avoid calling classes from having to do the default processing
     * @return response containing me as entity, flag OK
     */
    public Response toResponse() {
        return Utils.toOkResponse(this);
    }
}
