/**
 * Doubly linked list node holding road data. insertAfter splices a node in after this one and
 * returns it; unlink joins its neighbours and returns the next node, leaving its own links set.
 */
public class Node {
    public int id;
    public int x;
    public int distance;
    public int screenX;
    public Node prev;
    public Node next;
    public RoadSegment data;

    public Node insertAfter(Node node) {
        node.prev = this;
        node.next = this.next;
        if (this.next != null) {
            this.next.prev = node;
        }
        this.next = node;
        return node;
    }

    public Node unlink() {
        if (this.prev != null) {
            this.prev.next = this.next;
        }

        if (this.next != null) {
            this.next.prev = this.prev;
        }

        return this.next;
    }
}
