/*
 * The example's container resource keeps its child refs in ch, which stays null until the first
 * add, so a container with no children reports null.
 */
package lab.mars.m2m.example;

import java.util.ArrayList;
import java.util.List;

import lab.mars.m2m.protocol.HasChildren;
import lab.mars.m2m.protocol.common.m2m_childResourceRef;
import lab.mars.m2m.protocol.resource.m2m_resource;

/**
 * The example's parent resource type: a container, its children refs in ch.
 */
public class Container extends m2m_resource implements HasChildren {
    public List<m2m_childResourceRef> ch;

    @Override
    public List<m2m_childResourceRef> children() {
        // Hands out a copy, so a caller may change the list without touching ch.
        return ch == null ? null : new ArrayList<>(ch);
    }

    @Override
    public void add(m2m_childResourceRef ref) {
        if (ch == null) ch = new ArrayList<>();
        ch.add(ref);
    }

    @Override
    public void remove(m2m_childResourceRef ref) {
        // Matches by v, so every ref to that child id is removed, not just the first.
        if (ch != null) ch.removeIf(child -> child.v.equals(ref.v));
    }
}
