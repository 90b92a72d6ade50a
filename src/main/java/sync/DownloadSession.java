package sync;

import app.data.DataAccessManager;
import app.error.Connection;
import app.error.ProtocolException;
import app.events3.EventOptions;
import app.kinds.Tier;
import app.logging.Serializer;
import app.manager.AppSettings;
import app.manager.DataReset;
import app.manager.ManagerFactory;
import app.mel.MainMenuRunner;
import app.menu.model.ListManager;
import app.synevel.Synevel;
import app.synevel.Question;
import app.synevel.StoredMelVariable;
import app.quiz.listener.QuizListener;
import app.store.EntryTable;
import app.store4.CachedRecordStore;
import app.store4.ChainStore;
import app.store4.ConnectionStore;
import app.store4.FileStore;
import app.store4.ListStore;
import app.store4.Database;
import app.util.DataUtils;
import app.util.StringUtil;
import app.crypto.Cipher;
import remote.RemoteSession;
import services.ServiceLocator;
import transfer.TransferSession;

import java.io.DataInput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Downloader for Synevel content.
 */
public class DownloadSession {

	// server commands
	static final int SCMD_ACK_REPLY = 2;
	/**
	 * Each command's payload is closed by a status byte equal to its code plus one, checked by
	 * checkEnd; SCMD_WAIT (16) must end with 17.
	 */
	static final int SCMD_ADDMOVELET = 8;
	static final int SCMD_DELETE = 10;
	static final int SCMD_MESSAGE = 14;
	static final int SCMD_WAIT = 16;
	static final int SCMD_ADDREPLYENTRY = 22;
	static final int SCMD_UPDATEREPLYENTRYCOMPLETED = 23;
	static final int SCMD_ASSIGNPARTICIPANT = 28;
	static final int SCMD_UPDATEMOVELET = 36;
	static final int SCMD_ASSIGNHOST = 38;
	static final int SCMD_FULLSYNCREQUESTED = 44;
	static final int SCMD_ACK_UPLOADDATACONTAINER = 48;
	static final int SCMD_ACK_ONLINECONTAINER = 52;
	static final int SCMD_UPDATETIME = 54;
	static final int SCMD_DOCUMENTSTREAM = 58;
	static final int SCMD_DOCUMENT_UPDATE = 68;
	static final int SCMD_DOCUMENT_POOLDELETE = 70;
	static final int SCMD_SYNCNEEDED = 76;
	static final int SCMD_RESET = 78;
	static final int SCMD_SUCCESS = 80;
	static final int SCMD_UPDATEMOVELETDATA = 82;
	static final int SCMD_UPDATEMOVELETDATACOMPLETED = 83;
	static final int SCMD_DOCUMENT_REMOVE = 86;
	static final int SCMD_UPDATEUIFINISHED = 88;
	/**
	 * Both values are 255: a body byte of 255 ends the command loop, and the header is a short
	 * that must also equal 255.
	 */
	static final int SCMD_SOMETHINGDOWNLOADED = 255;
	static final int SCMD_HEADER = 255;

	// error priorities and codes
	static final byte ERR_PRIO_REPORT = 2;
	static final byte ERR_PRIO_IGNORE = 3;
	static final byte ERR_PRIO_TRACE = 4;
	static final short ERROR_SYNEVEL_ACTION_MUID = 267;
	static final byte CIPHER_PRIVDEC = 2;
	
	/**
	 * Only wires collaborators; nothing is read until readDownloadHeader and readDownloadBody are
	 * called.
	 */
	public DownloadSession(EventOptions options, ManagerFactory factory, ProgressListener listener, DataAccessManager dataAccess, EntryTable documentTable, boolean forceSync) {
		store = options;
		session = factory;
		serviceLocator = session.getPlatform();
		movelets = serviceLocator.getRecordStore();
		pushSession = serviceLocator.getSession();
		journal = session.getSynevelManager();
		settings = session.getOptionStore();
		notifier = listener;
		onlineSink = dataAccess;
		docTracker = documentTable;
		mdReceiver = new MasterDataDownloader(this);
		this.forceSync=forceSync;
		resyncListener=serviceLocator.getQuizListener();
		options.getClient();
		docReceiver = new DocumentUpdater(this);
	}

	final boolean debug=false;
	private final EventOptions store;
	final ManagerFactory session;
	final ListManager journal;
	final AppSettings settings;
	private final ServiceLocator serviceLocator;
	final ProgressListener notifier;
	final EntryTable docTracker;
	private final TransferSession pushSession;
	private final boolean forceSync;
	private final DataAccessManager onlineSink;
	private final QuizListener resyncListener;
	private final MasterDataDownloader mdReceiver;
	private final DocumentUpdater docReceiver;
	
	final CachedRecordStore movelets;
	Connection connection;
	/**
	 * Ids of movelets deleted here or unknown to an update; receivedMovelets maps each written
	 * synevel id to its key.
	 */
	private final Vector deletedMovelets = new Vector();
	private final Hashtable receivedMovelets = new Hashtable();
	/**
	 * Stays null until SYNCNEEDED arrives and is never set back, so one request holds for the rest
	 * of the download.
	 */
	Boolean needsResync=null;
	private boolean fullSyncRequested=false;
	private int waitInterval=0;
	private String waitMessage=null;
	private boolean waitRequested=false;
	private long serverTime=0l;

	// readDownloadBody() helper functions start
	
	private final void processWait(DataInput is) throws IOException {
		// The largest interval seen in this download wins, and an equal one replaces the message.
		// The show flag can only turn waitRequested on, never off.
		int num = Serializer.readVarInt(is); // number
		String text = Serializer.readString(is); // message
		boolean show = Serializer.readFlag(is);
		if (waitInterval<=num) {
			this.waitInterval=num;
			this.waitMessage=text;			
		}
		if (show) waitRequested=show;
		if(debug) System.out.println("cmd=" + SCMD_WAIT+"("+"WAIT"+ "); interval=" + num + "; message=" + text + ";");
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, SCMD_WAIT);
	}
	
	
	/**
	 * Errors are swallowed; callers use this inside catch blocks just before rethrowing the first
	 * error.
	 */
	private void removeSynevel(int i) {
		try {
			this.movelets.selectId(i);
		}catch (Exception e) {}		
	}

	/**
	 * Returns false only when no cipher exists for the synevel, after removing and reporting it.
	 * Empty body bytes return true without running anything. A failure while running is logged,
	 * not thrown, so it also returns true.
	 */
	private boolean processSynevelBody(Synevel synevel, byte[] synevel_bytes, short i) {
		if (DataUtils.hasBytes(synevel_bytes)) {
			synevel.decodeData(serviceLocator.getCompressionCodec(), false);
			Cipher pc = session.cipherFor(synevel);
			if(pc==null) {
				int id=synevel.getMuid();
				removeSynevel(id);
				reportBadSynevel(id,"Synevel-SyncDownload: ",synevel);
				return false;
			}
			else {
				MainMenuRunner synevel2 = new MainMenuRunner(session, pc, synevel, true);
				try {
					synevel2.runBytes(synevel_bytes);
				}
				catch (Exception e) {
					session.getErrorLog().handleException(new ProtocolException(i, synevel, e, ERR_PRIO_REPORT, new Integer(synevel.getMuid())));
				}
				finally {
					// Runner state is released whether or not runBytes failed.
					synevel2.releaseState();
				}
			}
		}
		return true;
	}
	
	/**
	 * The index entry is closed before selectId. Any failure, including a missing entry, is
	 * ignored.
	 */
	private void clearSynevelData(int id) {
		try {
			ChainStore idx = this.movelets.getIndexEntry(id);
			if (idx!=null) {
				idx.close();
				this.movelets.selectId(id);
			}
		}catch (Exception e) {
		}
	}
	
	/**
	 * Writes the stored count back with moveId. -1 marks a size that could not be read, and then
	 * nothing is written. The node is closed even when size() throws.
	 */
	private void updateSynevelCount(int id) {
		try {
			ConnectionStore db = this.movelets.getNode(id);
			if (db!=null) {
				int count=-1;
				try {
					count = db.getReplySet().getMessageCount();
				} finally {
					db.close();
				}
				if (count>=0)
					this.movelets.moveId(id, count);
			}
		}catch (Exception e) {
		}
	}

	private final void processContainerAck(DataInput is) throws IOException {
		String indexName = Serializer.readString(is);// name
		String containerName = Serializer.readString(is);// name
		try {
			if(debug) System.out.println("cmd=" + SCMD_ACK_UPLOADDATACONTAINER+"("+"SCMD_ACK_UPLOADDATACONTAINER"+ "); containerID=" + containerName + ";");
			// A missing file means nothing to delete. flush runs even when delete fails.
			FileStore freeList=this.movelets.getFile(indexName);
			if(freeList!=null) {
				try {
					freeList.delete(containerName);
				} finally {
					freeList.flush();
				}
			}
		} catch (Exception e) {
			throw new ProtocolException((short)108,indexName+"/"+containerName,e,ERR_PRIO_IGNORE);
		}
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, SCMD_ACK_UPLOADDATACONTAINER);
	}

	private final void processAckReply(DataInput is) throws IOException {
		int k = Serializer.readVarInt(is);
		int l = Serializer.readVarInt(is);
		try {
			if (debug) System.out.println("cmd=" + SCMD_ACK_REPLY+"("+"ACK_REPLY"+ "); synevelID=" + k + "; synevelCount=" + l + ";");
			this.movelets.moveId(k, l);
		} catch (Exception e) {
			throw new ProtocolException((short) 107, k + "/" + l, e, ERR_PRIO_IGNORE, new Integer(k));
		}
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, SCMD_ACK_REPLY);
	}
	
	private final void processAssignHost(DataInput is) throws IOException {
		String host = Serializer.readString(is);
		String name = Serializer.readString(is);
		try {
			if(debug) System.out.println("cmd=" + SCMD_ASSIGNHOST+"("+"ASSIGNHOST"+ "); host=" + host + ";");
			// The server is told about the settings only when the host actually changed, or when
			// the session was built with forceSync.
			boolean hostChanges = !StringUtil.equalsNullSafe(settings.getPushHostAddress(), host);
			if(hostChanges) {
				settings.setSyncUrl(host);
			}
			if(!StringUtil.equalsNullSafe(settings.getUserName(), name)) {
				settings.setMainMenuTitle(name);
			}
			if (hostChanges||forceSync)
				pushSession.updatePushData(settings.getParticipantId(), settings.getSecret(),  
					settings.getPushHostAddress(), settings.getInstallId(),settings.getDeviceId());
		} catch (Exception e) {
			throw new ProtocolException((short) 111, host, e, ERR_PRIO_IGNORE);
		}
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, SCMD_ASSIGNHOST);
	}

	private final void processAssignParticipant(DataInput is) throws IOException {
		long participantId = Serializer.readVarLong(is); // pid
		long password = Serializer.readVarLong(is); // password
		String name = Serializer.readString(is);
		try {
			// The password is never printed.
			if(debug) System.out.println("cmd=" + SCMD_ASSIGNPARTICIPANT+"("+"ASSIGNPARTICIPANT"+ "); pid=" + participantId + "; secret=***;");
			settings.setParticipant(participantId,password);
			settings.setMainMenuTitle(name);
			pushSession.updatePushData(participantId, password, settings.getPushHostAddress(), settings.getInstallId(), settings.getDeviceId());
			// shutdown runs only after the new participant was stored and reported.
			serviceLocator.shutdown();
		} catch (Exception e) {
			throw new ProtocolException((short) 112, participantId, e, ERR_PRIO_IGNORE);
		}
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, SCMD_ASSIGNPARTICIPANT);
	}

	/**
	 * Deletes nothing while the synevel is running or still has stored replies. In both cases the
	 * synevel is kept and not added to deletedMovelets.
	 */
	private final void processDelete(int synevel_id) throws IOException {
		try {
			if (journal.isOnStack(synevel_id)) {
				if(debug) System.out.println("_processDelete() Could not delete Synevel " + synevel_id + " because Synevel is currently running!");
			}
			else {
				if (this.movelets.readObjects(synevel_id).length<=0) {
					ChainStore synevel_dataaccess = this.movelets.getIndexEntry(synevel_id);
					if (synevel_dataaccess != null) {
						try {
							Synevel synevel=synevel_dataaccess.getSynevel();
							if (synevel!=null) {
								notifier.onSkip();
								// The stored extra bytes are run before the synevel leaves the
								// journal. A missing cipher here only removes and reports it.
								synevel.decodeData(serviceLocator.getCompressionCodec(), false);
								processSynevelBody(synevel, synevel.getExtraF(),(short)357);
								journal.removeItem(synevel);
							}						
						} finally {
							synevel_dataaccess.close();
						}
					}
					if(debug) System.out.println("cmd=" + SCMD_DELETE+"("+"DELETE"+ "); synevelID=" + synevel_id + ";synevelDataaccess="+synevel_dataaccess);
					// Data is cleared and the count refreshed before the tree entry is destroyed
					// and its id dropped. Failures in the tree step are ignored, so the id is
					// still recorded as deleted.
					clearSynevelData(synevel_id);
					updateSynevelCount(synevel_id);
					try {
						ListStore node = this.movelets.getTreeEntry(synevel_id);
						if (node!=null) {
							node.clear();
							this.movelets.deleteId(synevel_id);
						}
					}catch (Exception ex) { // Ignore
					}
					deletedMovelets.addElement(new Integer(synevel_id));
				}
				else {
					if(debug) System.out.println("_processDelete() Could not delete Synevel " + synevel_id + " yet because a ReplySet does still exists");
				}
			}
		}
		catch (Exception e) {
            throw new ProtocolException((short) 104, new Integer(synevel_id), e, ERR_PRIO_IGNORE, new Integer(synevel_id));
		}
	}

	private final void processDeleteCmd(DataInput is) throws IOException {
		int synevelId = Serializer.readVarInt(is);
		processDelete(synevelId);
		int cmd = SCMD_DELETE;
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, cmd);
	}
	
	private final void processPoolDelete(DataInput is) throws IOException {
		long poolid = Serializer.readVarLong(is);
		String dockey = Serializer.readString(is);
		long syncTime = Serializer.readVarLong(is);
		try {
			RemoteSession ondevice = movelets.getOptions();
			// A null key deletes the whole pool record. Otherwise both the document key and its
			// '$' staging key, as used by DocumentUpdater, are passed to writeValue.
			if (dockey==null) 
				ondevice.deleteRecord(poolid);
			else {
				ondevice.writeValue(poolid,dockey);
				ondevice.writeValue(poolid,"$"+dockey);				
			}
		} catch (Exception e) {
			throw new ProtocolException((short)114,poolid+"/"+dockey,e,ERR_PRIO_IGNORE,null,null,Long.valueOf(poolid));
		}
		int cmd = SCMD_DOCUMENT_POOLDELETE;
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, cmd);
		// The tracker and listeners are updated only after the end status was verified; -1 is
		// stored as the offset.
		docTracker.put(poolid, syncTime, -1);
		journal.fireDataEvent(poolid, dockey, cmd);
	}
	
	private final void processDocumentUpdate(DataInput is) throws IOException {
		try {
			docReceiver.processUpdate(is);
		} catch (IOException e) {
			// IOExceptions keep their type and gain the method name; anything else becomes
			// protocol error 113.
			throw new IOException(e.getMessage()+" ("+"processDocumentUpdate"+")");
		} catch (Exception e) {
			throw new ProtocolException((short) 113, this.movelets, e, ERR_PRIO_IGNORE);
		}
	}
	
	private final void processDocumentStream(DataInput is) throws IOException {
		Database mIter = this.movelets.getSequences();
		long poolid = Serializer.readVarLong(is);
		String dockey = Serializer.readString(is);
		long syncTime = Serializer.readVarLong(is);
		try {
			// Every failure inside the download rolls the sequences back before it propagates.
			mIter.beginTransaction();
			try {
				mdReceiver.download(is,mIter,poolid,dockey,syncTime);
			} catch (IOException e) {
				mIter.endTransaction();
				throw e;
			} catch (Exception e) {
				mIter.endTransaction();
				throw new ProtocolException((short)109,poolid+"/"+dockey+"/"+syncTime,e,ERR_PRIO_IGNORE,null,Long.valueOf(poolid),null);
	        }
		} catch (IOException e) {
			throw e;
        } catch (Exception e) {
			throw new ProtocolException((short)109,mIter,e,ERR_PRIO_IGNORE);
        }
	}

	private final void processDocumentRemove(DataInput is) throws IOException {
		long poolId=Serializer.readVarLong(is);
		String dockey=Serializer.readString(is);
		long updateKey=Serializer.readVarLong(is);
		try {
			movelets.getIndexes().delete(poolId, dockey, updateKey);
		} catch (Exception e) {
			throw new ProtocolException((short)109,poolId+"/"+dockey+"/"+updateKey,e,ERR_PRIO_IGNORE,null,Long.valueOf(poolId),null);
		}
		int cmd = SCMD_DOCUMENT_REMOVE;
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, cmd);
	}
	
	private final void processMessage(DataInput is) throws IOException {
		byte num = Serializer.readByte(is);
		String text = Serializer.readString(is);
		Tier mi=new Tier(num,text);
		notifier.addMessage(mi);
		if(debug) System.out.println("cmd=" + SCMD_MESSAGE+"("+"MESSAGE"+ "); message=" + text + ";");
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, SCMD_MESSAGE);
	}

	private final void processSynevel(DataInput is) throws IOException {
		// The synevel and its delete list are read first, so the stream stays in step even when
		// the synevel is skipped.
		Synevel synevel = new Synevel();
		synevel.readSynevel(is);
		int[] movelets_delete = Serializer.readIntArray(is);
										    
		if(debug) System.out.println("_processSynevel() start: " + synevel);
		int synevelId = synevel.getMuid();
		try {
			boolean stack;
			ChainStore ds=null;
			// stack doubles as a skip flag. It is set when the synevel is running or its cipher is
			// missing, and a skipped synevel leaves ds null.
			if (!(stack=journal.isOnStack(synevelId))) {
				notifier.onRetry();
				clearSynevelData(synevelId);
				updateSynevelCount(synevelId);			
				byte[] bytes=synevel.getNameBytes();
				if (!DataUtils.isEmptyBytes(bytes)) {
					synevel.decodeData(serviceLocator.getCompressionCodec(), false);
					if (synevel.getTypeId()>0) {
						Cipher pc=session.cipherFor(synevel);
						if(pc==null) {
							removeSynevel(synevelId);
							reportBadSynevel(synevelId,"Synevel-Filter: ",synevel);
							stack=true;
						}
						else
							synevel.setNameBytes(pc.process(bytes, DataUtils.appendByte(synevel.getData(), CIPHER_PRIVDEC)));
					}
				}
				if (!stack)
					ds = movelets.getEntryStore(synevel);
			}
			else {
				if(debug) System.out.println("_processDelete() Could not write Synevel " + synevelId + " because Synevel is currently running!");
			}
			try {
				// Content is always consumed, even when ds is null, so the next command starts at
				// the right byte.
				processSynevelContent(is, ds,false,SCMD_ADDMOVELET,synevelId,synevel.getKey());
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new ProtocolException((short)105,ds,e,ERR_PRIO_IGNORE,new Integer(synevel.getMuid()));
			} finally {
				if (ds!=null)
					ds.close();
			}
			// Deletions listed with the synevel run after its content and before it joins the
			// journal.
			for (int jj = 0; jj < movelets_delete.length; jj++) {
				int k = movelets_delete[jj];
				processDelete(k);
			}
			// The synevel joins the journal and receivedMovelets only if it was written and its
			// body found a cipher.
			if (!stack&&processSynevelBody(synevel, synevel.getExtraBytes(),(short)356)) {
				synevel.clearExtraBytes();
				journal.addSynevel(synevel);
				receivedMovelets.put(new Integer(synevelId), new Long(synevel.getKey()));
				if (this.resyncListener!=null)
					resyncListener.onPageChanged(synevelId);
			}
		} catch (IOException e) {
			// Any failure removes the partly written synevel before rethrowing.
			removeSynevel(synevelId);
			throw e;
		} catch (Exception e) {
			removeSynevel(synevelId);
            throw new ProtocolException((short) 102, synevel, e, ERR_PRIO_IGNORE, new Integer(synevelId));
		}
		if(debug) System.out.println("_processSynevel() finished: " + synevel);
	}
	
	private final void processSynevelData(DataInput is,ChainStore store, int id, long key) throws IOException {
		try {
			Synevel def = store.getSynevel();
			// The synevel leaves the journal while its body is replaced. It returns only if
			// processSynevelBody succeeds.
			def.decodeData(serviceLocator.getCompressionCodec(), true);
			journal.removeItem(def);
			def.readBody(is);
			int status = Serializer.readUnsignedByteValue(is);
			// The body must be followed by UPDATEMOVELETDATACOMPLETED (83).
			if (status != SCMD_UPDATEMOVELETDATACOMPLETED) {
				throw unexpectedCommand(status, SCMD_ADDREPLYENTRY);
			}
			def.setKey(key);
			store.modifySynevel(def);			
			if (processSynevelBody(def, def.getExtraBytes(),(short)356)) {
				def.clearExtraBytes();
				journal.addSynevel(def);
			}
		} catch (Exception e) {
			throw new ProtocolException((short)103,store,e,ERR_PRIO_IGNORE,new Integer(id));
		}
	}
	
	private final void processSynevelContent(DataInput is, ChainStore ds,boolean update, int openingCommand,int synevelId,long key) throws IOException {
		// Reads nested commands until the parent code plus one arrives: 9 for ADDMOVELET, 37 for
		// UPDATEMOVELET.
		while (true) {
			int cmd = Serializer.readUnsignedByteValue(is);
			if (cmd == openingCommand+1)
				break;
			try {
				switch(cmd) {
					case SCMD_ADDREPLYENTRY: {
						processReplyEntry(is, ds, update,synevelId);
					} break;
					case SCMD_UPDATEMOVELETDATA: {
						// Data updates are accepted only inside UPDATEMOVELET.
						if (!update)
							throw new IllegalStateException();
						processSynevelData(is,ds,synevelId,key);
					} break;
					default: throw unexpectedCommand(cmd, openingCommand);
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new ProtocolException((short)105,cmd,e,ERR_PRIO_IGNORE,new Integer(synevelId));
			}
		}
	}
	
	private final void processSynevelUpdate(DataInput is) throws IOException {
		int synevelId = Serializer.readVarInt(is);
		long key = Serializer.readVarLong(is);
		if(debug) System.out.println("_processSynevelUpdate() start: " + synevelId+","+key);
		try {
			ChainStore ds = this.movelets.getIndexEntry(synevelId);
			try {
				this.processSynevelContent(is,ds,true,SCMD_UPDATEMOVELET,synevelId,key);
				if (ds!=null) {
					// The new key is stored only after all content was applied.
					ds.updateAckTimestamp(synevelId, key);
					notifier.onConflict();
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new ProtocolException((short)105,ds,e,ERR_PRIO_IGNORE,new Integer(synevelId));
			} finally {
				if (ds!=null)
					ds.close();
			}
			// An id with no local index entry is still consumed, then reported as deleted instead
			// of received.
			if (ds!=null) {
				this.receivedMovelets.put(new Integer(synevelId), new Long(key));
			}
			else {
				this.deletedMovelets.add(new Integer(synevelId));
			}
		} 
		catch (IOException e) {
			removeSynevel(synevelId);
			throw e;	
		} 
		catch (Exception e) {
			removeSynevel(synevelId);
			throw new ProtocolException((short)103,synevelId,e,ERR_PRIO_IGNORE,new Integer(synevelId));
		}
		if(debug) System.out.println("_processSynevel() finished: " + synevelId);
	}
	
	private final void processOnlineContainer(DataInput is) throws IOException {
		StoredMelVariable md=new StoredMelVariable(is);
		int cmd = SCMD_ACK_ONLINECONTAINER;
		if(debug) System.out.println("cmd=" + cmd+"("+"SCMD_ACK_ONLINECONTAINER"+ "); value=" + md + ";");
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, cmd);
		// Stored only after the end status was verified.
		this.onlineSink.putItem(md);
	}
	
	private final void processReplyEntry(DataInput is, ChainStore ds,boolean update,int synevelId) throws IOException {
		Question replyEntry=new Question(is); 
		try {
			int status = Serializer.readUnsignedByteValue(is);
			if (status != SCMD_UPDATEREPLYENTRYCOMPLETED) {
				throw unexpectedCommand(status, SCMD_ADDREPLYENTRY);
			}
			// With no store, the entry is read and dropped. An update adds the question; a new
			// synevel replaces it.
			if (ds!=null) {
				if(update)
					ds.addQuestion(replyEntry);					
				else
					ds.replaceQuestion(replyEntry);
			}
		}
		catch (Exception e) {
			throw new ProtocolException((short) 106, replyEntry, e, ERR_PRIO_IGNORE, new Integer(synevelId));
		}
	}

	private final void processSuccess(DataInput is) throws IOException {
		serverTime = Serializer.readVarLong(is); // timestamp
		if(debug)System.out.println("cmd=" + SCMD_SUCCESS + "(SUCCESS); serverTime=" + serverTime + ";");
		// The counter is incremented before the end status is checked, so a malformed end still
		// counts.
		settings.setSyncCounter(settings.getSyncCounter()+1);
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, SCMD_SUCCESS);
	}
	

	private final void processTime(DataInput is) throws IOException {
		long k = Serializer.readVarLong(is);
		if(debug) System.out.println("cmd=" + SCMD_UPDATETIME+"("+"UPDATETIME"+ "); time=" + k + ";");
		try {
			this.serviceLocator.getRingerState().setLimit(k);
		}
		catch (Exception e) {
			throw new ProtocolException((short) 110, this, e, ERR_PRIO_IGNORE);
		}
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, SCMD_UPDATETIME);
	}
	
	private final void processSyncNeeded(DataInput is) throws IOException {
		int cmd = SCMD_SYNCNEEDED;
		if(debug) System.out.println("cmd=" + cmd + "(SYNCNEEDED)");
		if (this.needsResync==null)
			this.needsResync=Boolean.TRUE;
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, cmd);
	}
	
	private final void processReset(DataInput is) throws IOException {
		try {
			if(debug) System.out.println("cmd=" + SCMD_RESET + "(RESET)");
			DataReset.resetSoft(this.session, onlineSink, true);
		} catch (Exception e) {
			// Any open transaction is ended on failure. Errors from that are ignored, so the reset
			// error is the one thrown.
			try {this.movelets.endTransaction();}catch(Exception ex) {}
			throw new ProtocolException((short) 77, this, e, ERR_PRIO_IGNORE);
		}
		int status = Serializer.readUnsignedByteValue(is);
		checkEnd(status, SCMD_RESET);
	}

	// SIMPLE HELPER
	
	void reportBadSynevel(int synevelId, String t,Synevel synevel) {
    	ProtocolException err=new ProtocolException(ERROR_SYNEVEL_ACTION_MUID, t+synevel, ERR_PRIO_IGNORE, new Integer(synevelId));
    	notifier.onError(err, null);
	}
	
	void reportMissingPassword(String moveletname) {
		String s=session.getResourceProvider().strip("missing-password")+" ("+moveletname+")";
        Tier mi=new Tier((byte) 5,s);
        notifier.addMessage(mi);
	}


	// readDownloadBody() helper functions end
	

	// PUBLIC API


	public Vector getDeletedMovelets() {
		// These getters return the live collections, not copies.
		return deletedMovelets;
	}

	public boolean isFullSyncRequested() {
		return fullSyncRequested;
	}

	/**
	 * @return <code>true</code> if the server requested a resync.
	 */
	public boolean isNeedsResync() {
		// null and FALSE both mean no resync.
		return needsResync!=null&&needsResync.booleanValue();
	}
	

	public Hashtable getReceivedMovelets() {
		return receivedMovelets;
	}
	
	public long getServerTime(){
		return serverTime;
	}

	public int getWaitInterval() {
		return waitInterval;
	}
	public boolean isWaitRequested() {
		return waitRequested;
	}
	public String getWaitMessage() {
		return waitMessage;
	}

	public void readDownloadBody(DataInput is) throws IOException  {
		try {
			while (true) {
				// Commands run until the 255 terminator, and each handler consumes its own payload
				// and end status.
				int k = Serializer.readUnsignedByteValue(is); // byte
				if (k == SCMD_SOMETHINGDOWNLOADED) { // all downloaded
					break;
				}
				try {
					switch(k) {
						case SCMD_WAIT: processWait(is); break;
						case SCMD_DELETE: processDeleteCmd(is); break;
						case SCMD_ASSIGNHOST: processAssignHost(is); break;
						case SCMD_SUCCESS: processSuccess(is); break;
						case SCMD_ACK_REPLY: processAckReply(is); break;
						case SCMD_UPDATETIME: processTime(is); break;
						case SCMD_SYNCNEEDED: processSyncNeeded(is); break;
						case SCMD_RESET: processReset(is); break;
						case SCMD_MESSAGE: processMessage(is); break;
						case SCMD_ADDMOVELET: processSynevel(is); break;
						case SCMD_UPDATEMOVELET: processSynevelUpdate(is); break;
						case SCMD_UPDATEUIFINISHED: checkEnd(Serializer.readUnsignedByteValue(is),SCMD_UPDATEUIFINISHED); break;
						case SCMD_ACK_UPLOADDATACONTAINER: processContainerAck(is); break;
						case SCMD_ACK_ONLINECONTAINER: processOnlineContainer(is); break;
						case SCMD_ASSIGNPARTICIPANT: processAssignParticipant(is); break;
						case SCMD_FULLSYNCREQUESTED: checkEnd(Serializer.readUnsignedByteValue(is),SCMD_FULLSYNCREQUESTED); this.fullSyncRequested=true; break;
						case SCMD_DOCUMENTSTREAM: processDocumentStream(is);break;
						case SCMD_DOCUMENT_UPDATE: processDocumentUpdate(is);break;
						case SCMD_DOCUMENT_POOLDELETE: processPoolDelete(is);break;
						case SCMD_DOCUMENT_REMOVE: processDocumentRemove(is);break;
						default: {throw unexpectedCommand(k,SCMD_SOMETHINGDOWNLOADED);}
					}
				} catch (IOException e) {
					// The message is tagged with the failing command code; the outer catch tags it
					// again with the method name.
					throw new IOException(e.getMessage()+" ("+"processDownloadBody"+" / scmd="+k+")");
				}catch (Exception e) {
					throw new ProtocolException((short)101,Integer.valueOf(k),e,ERR_PRIO_IGNORE);
				}
			}
		} catch (IOException e) {
			throw new IOException(e.getMessage()+" ("+"processDownloadBody"+")");
		}
	}
		
	public void readDownloadHeader(DataInput is) throws IOException  {
		try {
			// The header is a two-byte value that must equal 255.
			short k = Serializer.readShort(is);
			if (k != SCMD_HEADER) {
				throw new ProtocolException((short) 78, k);
			}
		} catch (IOException e) {
			throw new IOException(e.getMessage()+" ("+"processDownloadHeader"+")");
		}
	}

	final void checkEnd(int status, int cmd) throws IOException {
		// For example, SCMD_ADDMOVELET (8) must be closed by 9.
		if (status != cmd + 1) {
			throw new ProtocolException((short)71, status+"/"+cmd,ERR_PRIO_TRACE);
		}	
	}

	final ProtocolException unexpectedCommand(int came,int want) {
		return new ProtocolException((short)70, came+"/"+want,ERR_PRIO_TRACE);
	}

	@Override
	public String toString() {
		return "[datSPI=" + movelets + ",del=" + this.deletedMovelets + ",rcv=" + receivedMovelets+",needsResync="+needsResync+",needsFullSync="+this.fullSyncRequested+"]";
	}
	

}
