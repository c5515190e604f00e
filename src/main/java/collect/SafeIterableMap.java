/*
 * Keeps entries in insertion order on a doubly linked list of nodes, and finds keys by a linear
 * scan using key equals. Every iterator it hands out is registered as a listener. remove notifies
 * each listener about the node before unlinking it, so iterators can step around a removed entry
 * and keep going while the map changes. Ascending and descending iterators stop at whichever node
 * was at the far end when they were created. The live iterator instead follows the links as they
 * are at each step.
 */
package collect;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.WeakHashMap;

public class SafeIterableMap<K, V> implements Iterable<Entry<K, V>> {
    Node<K, V> head;
    private Node<K, V> tail;
    /**
     * Used as a weak set of iterators, with the value always FALSE. An iterator the caller drops
     * can be collected, and it then stops receiving removal callbacks.
     */
    private final WeakHashMap<NodeListener<K, V>, Boolean> iterators = new WeakHashMap();
    private int size = 0;

    static class Node<K, V> implements Entry<K, V> {
        final K key;
        Node<K, V> next;
        Node<K, V> prev;
        final V value;

        Node(K k, V v) {
            this.key = k;
            this.value = v;
        }

        /**
         * Two nodes are equal when both their keys and their values are equal; their links are not
         * compared.
         */
        public boolean equals(Object obj) {
            boolean equal = false;
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node node = (Node) obj;
            if (this.key.equals(node.key) && this.value.equals(node.value)) {
                equal = true;
            }
            return equal;
        }

        public K getKey() {
            return this.key;
        }

        public V getValue() {
            return this.value;
        }

        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        public V setValue(V v) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    /**
     * Callback target for remove. Each iterator type extends it so the map can adjust the iterator
     * before a node is unlinked.
     */
    public static abstract class NodeListener<K, V> {
        abstract void onNodeRemoved(Node<K, V> node);
    }

    public SafeIterableMap<K, V>.LiveIterator listIterator() {
        LiveIterator liveIterator = new LiveIterator();
        this.iterators.put(liveIterator, Boolean.FALSE);
        return liveIterator;
    }

    public Iterator<Entry<K, V>> descendingIterator() {
        DescendingIterator descendingIterator = new DescendingIterator(this.tail, this.head);
        this.iterators.put(descendingIterator, Boolean.FALSE);
        return descendingIterator;
    }

    public Entry<K, V> newest() {
        return this.tail;
    }

    public Entry<K, V> eldest() {
        return this.head;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap safeIterableMap = (SafeIterableMap) obj;
        // Sizes are checked first, then entries are compared pairwise in insertion order, so the
        // same mappings added in a different order are not equal.
        if (size() != safeIterableMap.size()) {
            return false;
        }
        Iterator it = iterator();
        Iterator it2 = safeIterableMap.iterator();
        while (it.hasNext() && it2.hasNext()) {
            Entry entry = (Entry) it.next();
            Object next = it2.next();
            if (!(entry == null && next == null)) {
                if (entry == null) {
                    return false;
                }
                if (!entry.equals(next)) {
                    return false;
                }
            }
        }
        if (it.hasNext() || it2.hasNext()) {
            return false;
        }
        return true;
    }

    public Iterator<Entry<K, V>> iterator() {
        AscendingIterator ascendingIterator = new AscendingIterator(this.head, this.tail);
        this.iterators.put(ascendingIterator, Boolean.FALSE);
        return ascendingIterator;
    }

    public int size() {
        return this.size;
    }

    /**
     * Returns the value already stored for k without replacing it. On a miss it appends a new
     * entry at the tail and returns null.
     */
    public V putIfAbsent(K k, V v) {
        Node<K, V> find = findNode(k);
        if (find != null) {
            return find.value;
        }
        append(k, v);
        return null;
    }

    /**
     * New nodes always go at the tail, and on an empty map the node becomes both head and tail.
     * Existing iterators get no callback for an append.
     */
    Node<K, V> append(K k, V v) {
        Node<K, V> node = new Node(k, v);
        this.size++;
        if (this.tail == null) {
            this.head = node;
            this.tail = this.head;
        } else {
            this.tail.next = node;
            node.prev = this.tail;
            this.tail = node;
        }
        return node;
    }

    public V remove(K k) {
        Node<K, V> findNode = findNode(k);
        if (findNode == null) {
            return null;
        }
        this.size--;
        // Listeners run while the node is still linked, so an iterator can still move to its prev
        // or next. Unlinking first would hand them a node whose links are already cleared.
        if (!this.iterators.isEmpty()) {
            for (NodeListener listener : this.iterators.keySet()) {
                listener.onNodeRemoved(findNode);
            }
        }
        if (findNode.prev != null) {
            findNode.prev.next = findNode.next;
        } else {
            this.head = findNode.next;
        }
        if (findNode.next != null) {
            findNode.next.prev = findNode.prev;
        } else {
            this.tail = findNode.prev;
        }
        findNode.next = null;
        findNode.prev = null;
        return findNode.value;
    }

    /**
     * Summing entry hashes ignores order, so any two maps that equals accepts produce the same
     * sum.
     */
    public int hashCode() {
        int i = 0;
        Iterator it = iterator();
        while (it.hasNext()) {
            i += ((Entry) it.next()).hashCode();
        }
        return i;
    }

    /**
     * Returns the first node whose stored key equals k, or null if none does. It walks from the
     * head and calls equals on the stored keys.
     */
    protected Node<K, V> findNode(K k) {
        Node<K, V> node = this.head;
        while (node != null && !node.key.equals(k)) {
            node = node.next;
        }
        return node;
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            stringBuilder.append(((Entry) it.next()).toString());
            if (it.hasNext()) {
                stringBuilder.append(", ");
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Walks from head to tail. Backward is the opposite direction and is used to pull the expected
     * end back when that node is removed.
     */
    static class AscendingIterator<K, V> extends NodeIterator<K, V> {
        AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> backward(Node<K, V> node) {
            return node.prev;
        }

        @Override
        Node<K, V> forward(Node<K, V> node) {
            return node.next;
        }
    }

    /**
     * Mirrors the ascending walk: forward follows prev links from the tail, and backward follows
     * next links.
     */
    private static class DescendingIterator<K, V> extends NodeIterator<K, V> {
        DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> backward(Node<K, V> node) {
            return node.next;
        }

        @Override
        Node<K, V> forward(Node<K, V> node) {
            return node.prev;
        }
    }

    // Walks from the head and also reaches entries appended while iterating.
    public class LiveIterator extends NodeListener<K, V> implements Iterator<Entry<K, V>> {
        private Node<K, V> current;
        /**
         * True until the first call to next. It becomes true again when the current node is
         * removed and had no predecessor, so the walk restarts from the new head.
         */
        private boolean beforeStart = true;

        LiveIterator() {}

        @Override
        void onNodeRemoved(Node<K, V> node) {
            Node<K, V> current = this.current;
            // Removing the current node steps back to its predecessor, so the following next lands
            // on the node after the removed one. Example: on A, B, C with current B, removing B
            // sets current to A, and next then returns C.
            if (node == current) {
                beforeStart = (this.current = current.prev) == null;
            }
        }

        @Override
        public Entry<K, V> next() {
            if (beforeStart) {
                beforeStart = false;
                this.current = SafeIterableMap.this.head;
            } else {
                Node<K, V> current = this.current;
                this.current = current != null ? current.next : null;
            }
            return this.current;
        }

        @Override
        public boolean hasNext() {
            if (beforeStart) {
                return SafeIterableMap.this.head != null;
            }
            Node<K, V> current = this.current;
            // Reads current.next at call time, so a node appended after the last one is still
            // seen.
            return current != null && current.next != null;
        }
    }

    private abstract static class NodeIterator<K, V> extends NodeListener<K, V> implements Iterator<Entry<K, V>> {
        /**
         * The last node this iterator will return, fixed at creation as the tail (ascending) or
         * the head (descending). It is null for an empty map.
         */
        Node<K, V> expectedEnd;
        Node<K, V> nextNode;

        NodeIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            this.expectedEnd = expectedEnd;
            this.nextNode = start;
        }

        private Node<K, V> findNext() {
            Node<K, V> nextNode = this.nextNode;
            Node<K, V> expectedEnd = this.expectedEnd;
            // Stops once the node just returned is the expected end, so nodes appended beyond it
            // are not visited.
            if (nextNode != expectedEnd && expectedEnd != null) {
                return forward(nextNode);
            }
            return null;
        }

        @Override
        public void onNodeRemoved(Node<K, V> node) {
            // If the pending node is also the last one, removing it simply ends the iteration.
            if (this.expectedEnd == node && node == nextNode) {
                nextNode = null;
                this.expectedEnd = null;
            }
            Node<K, V> expectedEnd = this.expectedEnd;
            // The end moves one step back toward the start. Example: ascending over A, B, C,
            // removing C makes B the end, so iteration stops after B.
            if (expectedEnd == node) {
                this.expectedEnd = backward(expectedEnd);
            }
            // Runs after the end has been adjusted, while the removed node's links still point
            // into the list.
            if (nextNode == node) {
                nextNode = findNext();
            }
        }

        abstract Node<K, V> backward(Node<K, V> node);

        abstract Node<K, V> forward(Node<K, V> node);

        @Override
        public Entry<K, V> next() {
            Node<K, V> result = this.nextNode;
            this.nextNode = findNext();
            return result;
        }

        @Override
        public boolean hasNext() {
            return nextNode != null;
        }
    }
}
