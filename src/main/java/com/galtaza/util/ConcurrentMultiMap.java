/*
 * Keeps a list of items for each key in a ConcurrentHashMap. put and remove lock on the map
 * itself, so creating, appending to and dropping a key's list happen as one step. The read methods
 * take no lock and return HashSet copies, so an item added twice under one key appears once in
 * those views.
 */
package com.galtaza.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentMultiMap<T, J> {
	/**
	 * When items go in and out through put and remove, a key stays present only while its list
	 * holds at least one item: put creates the list on first use and remove drops it once it is
	 * emptied.
	 */
	protected ConcurrentHashMap<T, LinkedList<J>> map = new ConcurrentHashMap<T, LinkedList<J>>();

	public boolean contains(T key, J item){
		boolean rtn = false;
		LinkedList<J> lst = this.map.get(key);
		if (lst != null){
			rtn = lst.contains(item);
		}
		return rtn;
	}
	
    public void clear(){
    	map.clear();
    }

    public void put(T key, J item) {
        //这里必须加锁,如果在一个线程将要对一个元素进行操作的时候,而另还线程却把这个元素删除了,那么可能抛异常。
        synchronized (this.map) {
            LinkedList<J> lst = this.map.get(key);
            if (lst == null) {
                lst = new LinkedList<J>();
                this.map.put(key, lst);
            }
            lst.add(item);
        }
    }

    /**
     * Removes one occurrence of the item, from the first list found that holds it, and then stops.
     * For example, with only a->[x,x], remove(x) leaves a->[x].
     */
    public void remove(J item) {
    	synchronized (this.map) {
    		Iterator<T> keys = this.map.keySet().iterator();
            while (keys.hasNext()) {
                T tmp = keys.next();
                LinkedList<J> lst = this.map.get(tmp);
                if (lst == null) {
                    continue;
                }
                if (lst.contains(item)) {
                    lst.remove(item);
                    if (lst.size() == 0) {
                        this.map.remove(tmp);
                    }
                    break;
                }
            }
		}
    }

    /**
     * An unknown key gives null, not an empty set.
     */
    public Set<J> getValues(T key) {
        LinkedList<J> l = this.map.get(key);
        if (l != null) {
            return new HashSet<J>(l);
        } else {
            return null;
        }
    }

    public Set<T> keySet2() {
        Set<T> s = this.map.keySet();
        return new HashSet<T>(s);
    }

    /**
     * Lists holding the same distinct items under different keys collapse into one element of the
     * outer set.
     */
    public Set<Set<J>> valueSets() {
        Set<Set<J>> s = new HashSet<Set<J>>();
        for (List<J> l : this.map.values()) {
            s.add(new HashSet<J>(l));
        }
        return s;
    }
}
