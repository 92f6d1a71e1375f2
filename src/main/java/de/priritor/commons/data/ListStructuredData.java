/*
 * A List of StructuredData backed by a plain List<Object> held in the inherited value field. Reads
 * go through an AbstractList view that wraps each plain element when it is accessed. Writes pass
 * the element through normalize before storing it in the plain list. Most List methods simply
 * forward to that view, so AbstractList derives iteration, search and bulk operations from the
 * five methods the view overrides. The nested Deserializer reads any JSON value and accepts it
 * only if the result is a list.
 */
package de.priritor.commons.data;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A list of structured data. Reading gives views into the tree; values added are copied.
 */
@JsonDeserialize(using = ListStructuredData.Deserializer.class)
public class ListStructuredData extends StructuredData implements List<StructuredData> {

    /**
     * AbstractList builds add(E), remove(Object), iterator, subList and the rest on these five
     * overrides, so a change made through any of them reaches the plain list.
     */
    private final List<StructuredData> view = new AbstractList<StructuredData>() {
        @Override
        public StructuredData get(int index) {
            return wrap(plain().get(index));
        }

        @Override
        public int size() {
            return plain().size();
        }

        @Override
        public StructuredData set(int index, StructuredData element) {
            // Returns the previous element wrapped. The new element is stored after normalize, not
            // as the object passed in.
            return wrap(plain().set(index, normalize(element)));
        }

        @Override
        public void add(int index, StructuredData element) {
            plain().add(index, normalize(element));
        }

        @Override
        public StructuredData remove(int index) {
            return wrap(plain().remove(index));
        }
    };

    /**
     * A copy of the list in plain form.
     */
    public ListStructuredData(@Nonnull Collection<?> collection) {
        super(normalize(collection));
    }

    /**
     * A view of a plain list.
     */
    ListStructuredData(@Nonnull List<Object> plainList, boolean view) {
        super(plainList);
    }

    @SuppressWarnings("unchecked")
    private List<Object> plain() {
        return (List<Object>) value;
    }

    /**
     * @return the first element, or null if the list is empty
     */
    @Nullable
    public StructuredData first() {
        // Checks the plain list first, so an empty list yields null instead of an
        // IndexOutOfBoundsException from get(0).
        return plain().isEmpty() ? null : view.get(0);
    }

    @Override
    public ListStructuredData asList() {
        return this;
    }

    @Override
    public int size() {
        return plain().size();
    }

    @Override
    public boolean contains(Object o) {
        // Membership tests, index lookups and removal by object compare against the wrapped
        // elements, so they depend on how StructuredData defines equals.
        return view.contains(o);
    }

    @Override
    @Nonnull
    public Iterator<StructuredData> iterator() {
        return view.iterator();
    }

    @Override
    @Nonnull
    public Object[] toArray() {
        return view.toArray();
    }

    @Override
    @Nonnull
    public <T> T[] toArray(@Nonnull T[] a) {
        return view.toArray(a);
    }

    @Override
    public boolean add(StructuredData element) {
        // Goes through AbstractList.add, which appends by calling the view's add(size(), element),
        // so the element is normalized like any other insert.
        return view.add(element);
    }

    @Override
    public boolean remove(Object o) {
        return view.remove(o);
    }

    @Override
    public boolean containsAll(@Nonnull Collection<?> c) {
        return view.containsAll(c);
    }

    @Override
    public boolean addAll(@Nonnull Collection<? extends StructuredData> c) {
        return view.addAll(c);
    }

    @Override
    public boolean addAll(int index, @Nonnull Collection<? extends StructuredData> c) {
        return view.addAll(index, c);
    }

    @Override
    public boolean removeAll(@Nonnull Collection<?> c) {
        return view.removeAll(c);
    }

    @Override
    public boolean retainAll(@Nonnull Collection<?> c) {
        return view.retainAll(c);
    }

    @Override
    public void clear() {
        // Clears the plain list directly, because no element needs wrapping.
        plain().clear();
    }

    @Override
    public StructuredData get(int index) {
        return view.get(index);
    }

    @Override
    public StructuredData set(int index, StructuredData element) {
        return view.set(index, element);
    }

    @Override
    public void add(int index, StructuredData element) {
        view.add(index, element);
    }

    @Override
    public StructuredData remove(int index) {
        return view.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return view.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return view.lastIndexOf(o);
    }

    @Override
    @Nonnull
    public ListIterator<StructuredData> listIterator() {
        return view.listIterator();
    }

    @Override
    @Nonnull
    public ListIterator<StructuredData> listIterator(int index) {
        return view.listIterator(index);
    }

    @Override
    @Nonnull
    public List<StructuredData> subList(int fromIndex, int toIndex) {
        // The sublist is backed by the view, so changes made through it reach the plain list.
        return view.subList(fromIndex, toIndex);
    }

    public static class Deserializer extends JsonDeserializer<ListStructuredData> {
        @Override
        public ListStructuredData deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Reads the JSON as a generic Object, then passes it through normalize and wrap. Any
            // value for which isList is false is rejected with StructuredDataException.
            final StructuredData data = wrap(normalize(ctxt.readValue(p, Object.class)));
            if (!data.isList()) {
                throw new StructuredDataException("A JSON array was expected");
            }
            return data.asList();
        }
    }
}
