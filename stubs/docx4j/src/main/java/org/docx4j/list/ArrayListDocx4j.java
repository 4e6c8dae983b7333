/*
 * Stand-in for org.docx4j.list.ArrayListDocx4j, which no served docx4j 11.x jar holds: a list of
 * the content elements of a docx4j parent (for example a paragraph's runs) that records the parent
 * on every element added, as docx4j content lists do. Only what the project's callers use.
 */
package org.docx4j.list;

import java.util.ArrayList;
import java.util.Collection;

import org.jvnet.jaxb2_commons.ppp.Child;

public class ArrayListDocx4j<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    private final transient Object parent;

    /** An empty list whose elements belong to parent. */
    public ArrayListDocx4j(Object parent) {
        this.parent = parent;
    }

    public Object getParent() {
        return parent;
    }

    @Override
    public boolean add(E element) {
        adopt(element);
        return super.add(element);
    }

    @Override
    public void add(int index, E element) {
        adopt(element);
        super.add(index, element);
    }

    @Override
    public boolean addAll(Collection<? extends E> elements) {
        elements.forEach(this::adopt);
        return super.addAll(elements);
    }

    private void adopt(E element) {
        if (element instanceof Child child) {
            child.setParent(parent);
        }
    }
}
