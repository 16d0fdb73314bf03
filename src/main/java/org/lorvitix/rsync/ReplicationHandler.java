/*
 * RPC entry point, named by class in Node, that registers a node with the shared SuperNode.
 */
package org.lorvitix.rsync;

import java.util.Map;

public class ReplicationHandler {

    public String addNode(Map<String, Object> nodeInfo) {
        return SuperNode.getInstance().addNode(nodeInfo);
    }
}
