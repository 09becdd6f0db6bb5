/*
 * Tracks how many bytes cached files take and keeps a persisted, ordered list of them for
 * eviction. Call load first, because it is the only place that sets records and index. Lengths of
 * files still being written build up in recordMap through addFileLength. removeRecordAndTrack then
 * moves an entry into records, adds its length to totalSize and saves. ensureSpace evicts from the
 * head of records until a new length fits under the cache limit.
 */
package com.galtaza.service.file;

import android.content.Context;

import com.galtaza.service.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileCacheTracker {
	
	/**
	 * Key used to read and write the serialized FileCacheIndex; load and save must use the same
	 * key.
	 */
	protected String indexKey = "fileSeiralInfo";

	/**
	 * Lengths of files not yet tracked, keyed by file name; these are not counted in totalSize and
	 * are not persisted.
	 */
	protected Map<String, FileRecord<String>> recordMap = new ConcurrentHashMap<String, FileRecord<String>>();
	/**
	 * Tracked files in insertion order; ensureSpace evicts index 0 first, so the oldest addition
	 * goes first.
	 */
	protected List<FileRecord<String>> records;
	
	protected long savedSize;
	protected volatile long totalSize;
	protected FileCacheIndex index;
	public Context context;
	
	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long current) {
		this.totalSize = current;
	}

	/**
	 * Restores the list and total from the stored index, or starts empty when nothing was stored;
	 * a stored index with a null list also gives an empty list.
	 */
	public void load() {
        Object obj =  ServiceLocator.getInstance(this.context).getFileStore().readObject(this.indexKey);
        this.index = (obj == null?  new FileCacheIndex():(FileCacheIndex) obj);
	    this.savedSize = this.index.total;
	    this.totalSize = this.savedSize;
	    this.records = this.index.records;
	    if(this.records == null){
	    	this.records = new ArrayList<FileRecord<String>>();
    	}
	}

	public void removeRecord(String fileName) {
		this.recordMap.remove(fileName);
	}
	
	public void removeRecordAndTrack(String fileName) {
		FileRecord<String> record = this.recordMap.remove(fileName);
		this.addRecord(record);
	}

	/**
	 * Lengths add up across calls, so a file written in chunks of 100 and 250 ends with length
	 * 350.
	 */
	public void addFileLength(String fileName, long fileLength) {
		FileRecord<String> record = this.recordMap.get(fileName);
		if (record == null) {
			record = new FileRecord<String>();
			record.fileName = fileName;
			this.recordMap.put(fileName, record);
		}

		if (record.length == null) {
			record.length = fileLength;
		} else {
			record.length += fileLength;
		}

	}


	
	protected void addRecord(FileRecord<String> record) {
		if (record.length != null) {
			this.totalSize += record.length;
		}
		this.records.add(record);
		this.save();
	}

	
	/**
	 * Copies the live list and total into the index before writing it; a failed write is ignored,
	 * so the stored index can lag behind memory.
	 */
	protected synchronized  void save() {
		this.index.records = records;
		this.index.total = this.totalSize;
		try {
			ServiceLocator.getInstance(this.context).getFileStore().saveObjectInCache(index, this.indexKey);
		} catch (IOException ex) {
		}
	}

	/**
	 * Names match case-insensitively and only the first match is removed; the break right after
	 * the remove ends the loop before the iterator advances again.
	 */
	public void deleteRecord(String fileName) {
		for(FileRecord<String> r: this.records) {
			if (!r.fileName.equalsIgnoreCase(fileName)) {
				continue;
			}
			this.records.remove(r);
			if (r.length != null) {
				this.totalSize -= r.length;
			}
			this.save();
			break;
		}
	}

	/**
	 * Returns false only when the list is already empty and addLength alone is over the fallback
	 * limit: 100 MB with external storage, otherwise 20 MB. Example: with 30 MB asked on internal
	 * storage, the cache is cleared and the method returns false.
	 */
	public boolean ensureSpace(long addLength) {
		boolean isDelete = false;
		boolean removeFlag = true;
		// 50 MB cache limit
		while (this.totalSize + addLength > 5.24288E7) {
			if (this.records.size() > 0) {
				FileRecord<String> record = this.records.get(0);
				if (record != null) {
					ServiceLocator.getInstance(this.context).getFileStore().removeFile(record.fileName);
				}
				// removeFile's deleteRecord takes the length off for a file it deleted; one that
				// was already gone is taken off here.
				if (this.records.remove(record) && record != null && record.length != null) {
					this.totalSize -= record.length;
				}
			}
			else if(isDelete == false){
				// The clear runs on its own thread, so totalSize is zeroed before the files are
				// actually gone, and the loop then stops.
				isDelete = true;
				this.totalSize = 0;
				new Thread(new Runnable() {
		            @Override
		            public void run() {
		            	ServiceLocator.getInstance(context).getFileStore().clearCache();
		            }
		        }).start();
		        if(StorageUtils.isExternalStorageAvailable()){
					// 100 MB
					if (this.totalSize + addLength > 104857600L) {
						removeFlag = false;
					}
				}else{
					// 20 MB
					if (this.totalSize + addLength > 20971520L) {
						removeFlag = false;
					}
				}
				break;
			}
		}
		// After a full clear the index is not saved here.
		if(isDelete == false){
			this.save();
		}
		return removeFlag;
	}

}
