package sync;

import app.error.ProtocolException;
import app.logging.Serializer;
import remote.RemoteSession;

import java.io.DataInput;
import java.io.IOException;

/**
 * Receives one chunked document into a '$'-prefixed staging entry and renames it to the document
 * key when complete. offset and remaining are instance fields shared with writeChunk, so one
 * instance handles one update at a time.
 */
public class DocumentUpdater {

	private final DownloadSession owner;
	
	DocumentUpdater(DownloadSession session) {
		this.owner=session;
	}
	
	public void processUpdate(DataInput is) throws IOException {
		long poolId=Serializer.readVarLong(is);
		String dockey=Serializer.readString(is);
		String mime=Serializer.readStringOrEmpty(is);
		long updateKey=Serializer.readVarLong(is);
		offset=Serializer.readVarLong(is);
		remaining=Serializer.readVarLong(is);
		RemoteSession ondevice = this.owner.movelets.getOptions();
		// An offset of zero or less starts a new transfer and clears any previous staging entry
		// first. A positive offset keeps writing into it.
		if (offset<=0l) {
			try {
				ondevice.writeValue(poolId,"$"+dockey);
			} catch (Exception e) {
				throw new ProtocolException((short)113,"Error on deleting document entry with poolId="+poolId+"/key="+dockey,e,DownloadSession.ERR_PRIO_IGNORE,null,null,Long.valueOf(poolId));
	        }
		}
		Object writeObject;
		try {
			writeObject = ondevice.createRecord(poolId,"$"+dockey,mime,false,this.remaining);
		} catch (Exception e) {
			throw new ProtocolException((short)113,poolId+"/"+dockey+"/"+offset+"/"+remaining,e,DownloadSession.ERR_PRIO_IGNORE,null,null,Long.valueOf(poolId));
		}
		byte[] buf=null;
		try {
			int downSize = ondevice.getStatus();
			while (true) {
				// Blocks are length-prefixed. A negative length ends the document and must be
				// followed by end status 69.
				int return_data_length = Serializer.readVarInt(is);                                                                                                                                  
				if (return_data_length<0) {
					owner.checkEnd(Serializer.readUnsignedByteValue(is), DownloadSession.SCMD_DOCUMENT_UPDATE);
					break;
				}
				while (return_data_length>0) {
					// Blocks are written in pieces of at most downSize bytes; with downSize 4096,
					// a 10000-byte block becomes 4096, 4096 and 1808.
					int l=Math.min(return_data_length, downSize);
					buf = Serializer.readByteArrayInto(is,buf,l);
					try {
						writeChunk(buf, ondevice, writeObject);
						return_data_length-=l;
					} catch (Exception e) {
						throw new ProtocolException((short)113,poolId+"/"+dockey+"/"+offset+"/"+remaining,e,DownloadSession.ERR_PRIO_IGNORE,null,null,Long.valueOf(poolId));
					}
				}
			}
		} catch (Throwable t) {
			// release the record and keep the offset reached so far
			try {
				// The offset reached so far is saved under the same updateKey; a negative
				// updateKey means nothing is tracked.
				ondevice.release(writeObject);
				if (updateKey>=0) owner.docTracker.put(poolId,updateKey, offset);
			} catch (Exception e) {
				throw new ProtocolException((short)113,poolId+"/"+dockey+"/"+offset+"/"+remaining,e,DownloadSession.ERR_PRIO_IGNORE,null,null,Long.valueOf(poolId));
			}
			throw t;
		}
		try {
			ondevice.release(writeObject);
			// offset now marks the end of the written data. The staging entry is renamed when
			// anything was written or no entry exists yet. A failed rename becomes error 113.
			if (offset>0L||ondevice.findId(poolId,dockey)<=0L) {
				ondevice.writeValue(poolId,dockey);
				if (!ondevice.renameEntry(poolId,"$"+dockey,dockey))
					throw new IllegalStateException();
			}
			if (updateKey>=0L) {
				// After completion, the tracker holds the next updateKey with offset 0.
				offset=0l;
				updateKey++;
			}
			if (updateKey>=0L) owner.docTracker.put(poolId,updateKey, offset);
		} catch (Exception e) {
			throw new ProtocolException((short)113,poolId+"/"+dockey+"/"+offset+"/"+remaining,e,DownloadSession.ERR_PRIO_IGNORE,null,null,Long.valueOf(poolId));
		}
		owner.journal.fireDataEvent(poolId,dockey,DownloadSession.SCMD_DOCUMENT_UPDATE); 
	}
	private long offset;
	private long remaining;
	private int chunkLength;

	/**
	 * Advances offset and reduces remaining by the chunk length once upload returns.
	 */
	public void writeChunk(byte[] chunk, RemoteSession ondevice, Object writeObject) throws IOException,Exception {
		chunkLength = chunk.length;
		owner.notifier.addBytes(chunkLength);
		ondevice.upload(writeObject, offset, chunk);
		offset+=chunkLength;
		remaining-=chunkLength;
	}}
