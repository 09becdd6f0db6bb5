package com.galtaza.service.callback;

import com.galtaza.util.UuidGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The request tracker keeps track of requests that have been sent to the server
 * but that have not yet received a response. It maps a unique request object to
 * the object that issued the request.<br>
 * The request tracker has a key/value relationship for each request: the value
 * is the request, the key is the GUID that uniquely identifies the request. It
 * also maintains a mapping of requestors to requests (one requestor can have
 * multiple requests at one time). This is a ONE-TO-MANY mapping, that uses the
 * request's GUID as the reference to a specific request.
 */
public class RequestTracker {
    protected Map<UUID, HttpRequest> requests = new HashMap<UUID, HttpRequest>();

    protected List<UUID> requestIds = new ArrayList<UUID>();

    /**
     * 根据Sender记录所有的请求
     */
    protected Map<ResponseCallback, List<HttpRequest>> requestsBySender = new HashMap<ResponseCallback, List<HttpRequest>>();

    /**
     * 记录每个request的GUID，用于取消该request
     */
    protected Map<ResponseCallback, List<UUID>> requestIdsBySender = new HashMap<ResponseCallback, List<UUID>>();

    protected UuidGenerator idGenerator = new UuidGenerator();

    public void clear() {
        requests.clear();
        requestIdsBySender.clear();
        requestsBySender.clear();
        requestIds.clear();
    }

    public UUID addRequest(ResponseCallback sender, HttpRequest request) {
        UUID reqGuid = idGenerator.generate();
        requests.put(reqGuid, request);
        if (sender != null) {
            List<HttpRequest> lst = requestsBySender.get(sender);
            List<UUID> requestIdList = requestIdsBySender.get(sender);
            if (lst == null) {
                lst = new ArrayList<HttpRequest>();
                requestsBySender.put(sender, lst);
                requestIdList = new ArrayList<UUID>();
                requestIdsBySender.put(sender, requestIdList);
            }
            lst.add(request);
            requestIdList.add(reqGuid);
        }
        requestIds.add(reqGuid);
        return reqGuid;
    }

    public void removeBySender(ResponseCallback sender) {
        List<HttpRequest> lst = requestsBySender.remove(sender);
        if (lst != null) {
            List<UUID> requestIdList = requestIdsBySender.remove(sender);
            Iterator<UUID> iter = requestIdList.iterator();
            while (iter.hasNext()) {
                requests.remove(iter.next());
            }
            requestIds.removeAll(requestIdList);
        }
    }

    protected boolean removeFromMap(Map map, Object value) {
        Set set = new HashSet(map.keySet());
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            Object element = iter.next();
            List lst = (List) map.get(element);
            if (lst.remove(value)) {
                if (lst.size() == 0) {
                    map.remove(element);
                }
                return true;
            }
        }
        return false;
    }

    public void removeRequest(UUID guid) {
        // cancel the request
        HttpRequest request = requests.remove(guid);
        if (request != null) {

            requestIds.remove(guid);

            // remove the mapping from the appropriate requestor
            removeFromMap(requestIdsBySender, guid);
            removeFromMap(requestsBySender, request);
        }
    }

    public HttpRequest getRequest(UUID guid) {
        return requests.get(guid);
    }

    public ResponseCallback getSender(UUID requestId) {
        ResponseCallback result = null;

        Set set = new HashSet(requestIdsBySender.keySet());
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            Object element = iter.next();
            List lst = (List) requestIdsBySender.get(element);
            if (lst.contains(requestId)) {
                result = (ResponseCallback) element;
                break;
            }
        }

        return result;
    }

    public UUID getFirstRequestId() {
        return requestIds.size() > 0 ? requestIds.get(0) : null;
    }

    public int size() {
        return requestIds.size();
    }
}
