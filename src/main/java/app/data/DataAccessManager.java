/*
 * Gives access to the stored data of one synevel, found by a manager id. It loads state lazily and
 * in order. ensureHandle first fetches the index entry and its synevel. ensureStore then fetches
 * the reply store and its header, sets up the per-store nonce and data cipher, and can create a
 * header if none exists. Question definitions are cached by number. On top of these the class
 * stores, deletes and queries replies, and orderReplies revalidates replies by following their
 * chains until nothing changes. It also keeps encrypted named and local variables and per-id
 * subscriptions. Every failure leaves as a ProtocolException carrying a numeric code.
 */
package app.data;

import app.manager.ManagerFactory;

import app.synevel.AnswerRecord;
import app.synevel.Synevel;
import app.synevel.Question;
import app.synevel.Reply;
import app.synevel.ReplySet;
import app.synevel.StoredMelVariable;

import app.mel.MelDataAccessManager;

import app.error.ProtocolException;

import app.events3.EventOptions;

import app.store4.CachedRecordStore;
import app.store4.ChainStore;
import app.store4.ConnectionStore;

import app.codec2.Codec;

import app.util.DataUtils;
import app.util.StringUtil;

import app.index.Sorter;

import services.ServiceLocator;

import app.crypto.Cipher;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class DataAccessManager {

  /**
   * Bounds last given to resetRange; both are zero until it is called.
   */
  public int getMaxKey()
  {
    return maxKey;
  }

  public int getMinKey()
  {
    return minKey;
  }

  /**
   * Returns null for a null reply. Otherwise it goes through getDefinition, which also returns
   * null for a negative question number and throws when no stored question exists.
   */
  public Question getReplyDefinition(Reply p)
  {
  	if ( p == null )
  	  return null;
    else
      return getDefinition(p.getQuestionNum());
  }
  
  /**
   * Loading the store sets the nonce, either from the stored header's data or freshly generated
   * when there is no header. It is only assigned while the cipher is still unset, so later calls
   * return the same value.
   */
  public byte[] getNonce()
  {
  	ensureStore(false);
  	return nonce;
  }
  
  public ReplySet getHeader()
  {
  	ensureStore(false);
  	return currentHeader;
  }

  /**
   * With a header this is its message count. Without one it is the synevel's move count plus one,
   * cast to short: a move count of 5 gives 6, and 32767 gives -32768.
   */
  public int getNextSequence()
  {
  	int nextSeq = 0;
  	
  	ensureStore(false);
  	if ( currentHeader != null )
  	{
  	  nextSeq = currentHeader.getMessageCount();
  	}
  	else
  	  nextSeq = (short)(synevel.getMoveCount() + 1);
  	  	  
  	return nextSeq;
  }

  public Hashtable getSubscriptions()
  {
  	return subscriptions;
  }
  
  /**
   * Does not load the store itself, so it answers false until some earlier call has loaded or
   * created it.
   */
  public boolean hasStoredReply(Reply p)
  {
  	if (dataStore == null)
  	  return false;
  	else
  	  return dataStore.isDbQuestion(p);
  }

  /**
   * A negative previous number (getNnum) gives false, and a previous number equal to the reply's
   * own question gives true. Otherwise both definitions are loaded, and the chain holds only when
   * the reply question's usage equals the previous question's masked usage, e.g. Nnum 3 and
   * question 5 compare usage(5) with maskedUsage(3).
   */
  public boolean isReplyChainValid(Reply rz[], Reply p) 
  {
    boolean rc = false;
    short qnum = p.getQuestionNum();
    short qnumPrev = p.getNnum();
    
    if ( qnumPrev >= 0 ) 
    { // non-creating replies...	  
    	if ( qnumPrev != qnum )
    	{
    	  Question q1 = getDefinition(qnum);
    	  Question q2 = getDefinition(qnumPrev);
    	    
    	  if ( q1.getUsage() == q2.getMaskedUsage() )
    		  rc = true;
    	}
    	else
    	  rc = true;
    }
    
    return rc;
  }

  /**
   * A part number of -2 makes the reply ready at once. Otherwise the scan stops at the first valid
   * reply that points back to p's question through getNnum, has p's part number as its own
   * question number, and matches p under its question's usage. Each valid reply's body is decoded
   * before its fields are read.
   */
  private boolean checkReplyReady(Reply rz[], Reply p) throws Exception
  {
  	boolean rc = false;
  	
  	if ( p.getPartNum() == -2 )
  	  rc = true;
  	else
  	  for ( int i = 0; !rc && i < rz.length; i++ )
  	  {
  	  	if ( rz[i].isValid() )
  	  	{
  	  	  rz[i].decodeBody(session);
  	  	  if ( rz[i].getNnum() == p.getQuestionNum() )
  	  	    if ( rz[i].getQuestionNum() == p.getPartNum() )
  	  	    {
  	  	      Question q = getReplyDefinition(rz[i]);
  	  	      if ( rz[i].matchesReply(q.getUsage(), p) )
  	  	        rc = true;
  	  	    }
  	  	}
  	  }
  	
    return rc;
  }
  
  /**
   * Looks for invalid replies with the same invalid-at time as p whose keys match p's under the
   * question's usage. Each hit is replaced in the array by a new Reply built from it with true.
   * The array slot changes, not the object, so a caller holding the old reference still sees the
   * old one.
   */
  private static boolean tryConsume(Reply p, Reply rz[], Question q)
  {
    boolean rc = false;
    long invAt = p.getInvalidAt();
    byte keyz[][] = p.getKeyValues();
    long usage = q.getUsage();
    
    for ( int i = 0, s = rz.length; i < s; i++ )
    {
      if ( rz[i].isValid() == false && rz[i].getInvalidAt() == invAt )    
        if ( rz[i].matchesKeys(usage, keyz) )
        {
          rz[i] = new Reply(rz[i], true);
          rc = true;
        }
    }
    
    return rc;
  }
    
  public boolean isDirty()
  {
  	return dirty;
  }

  /**
   * Per-store nonce. It is also the base, with a trailing 'p' byte appended, for decryptData and
   * encryptString.
   */
  private byte[] nonce;
  private int minKey;
  private int maxKey;
  
  // Objects kept in memory
  //
  private final Hashtable objectCache = new Hashtable();
  
  /**
   * Null until ensureStore finds a node for managerUid or createHeader makes one. close sets it
   * back to null.
   */
  private ConnectionStore dataStore = null;
  private ReplySet currentHeader = null;
  /**
   * Fixed 64 slots. The first constructor copies the caller's entries in, and more than 64 entries
   * makes System.arraycopy throw an index exception.
   */
  private final byte[][] keyRing = new byte[64][];
  /**
   * Set once by ensureStore from the synevel and nonce. decryptData and encryptString need it, so
   * a store load must come first.
   */
  private Cipher cipher = null; 
  /**
   * Name to StoredMelVariable, filled by putLocalItem; clearAll empties it.
   */
  private final Hashtable localItems = new Hashtable();
  /**
   * Name to StoredMelVariable, filled by putItem, read by getItem, and emptied by resetRange.
   */
  private final Hashtable namedItems = new Hashtable();
  /**
   * Long id to a Vector of distinct strings; see addSubscription.
   */
  private Hashtable subscriptions = new Hashtable();   private boolean dirty = false;
  private String aliases[] = null;
  private final ManagerFactory env;
  private final EventOptions clock;
  private final ServiceLocator bridge;
  private final CachedRecordStore storage;   private final Codec session;
  private final int managerUid;
  /**
   * flags and limit come from the canDistribute and canInitiate constructor arguments and only
   * feed new headers in createHeader.
   */
  private int flags;
  private int limit;
  /**
   * May be null when the factory has no cipher for the synevel; then aliases stay null and
   * hasPeerKey is false.
   */
  private final Cipher peerCipher;
	private ChainStore handle;
  private Synevel synevel;
  private MelDataAccessManager melAccess;
  
  /**
   * Creates a manager for the stored synevel with the given id.
   * 
   * @param eev
   * @param muid
   * @param canDistribute
   * @param canInitiate
   * @param keyRing
   * @throws Exception
   */
  public DataAccessManager(ManagerFactory eev, int muid, int canDistribute, int canInitiate, byte keyRing[][])
    throws Exception
  {
  	// The config is initialized before any date is drawn from it in createHeader or putLocalItem.
  	env = eev;
  	clock = env.getConfig();  	
  	clock.initialize();
  	bridge = env.getPlatform();
  	storage = bridge.getRecordStore();
  	session = bridge.getCompressionCodec();
  	managerUid = muid;
  	flags = canDistribute;
  	limit = canInitiate;
  	
  	System.arraycopy(keyRing, 0, this.keyRing, 0, keyRing.length);
    
    // The synevel must be loaded before it is decoded for the peer cipher.
    ensureHandle();
    
    // getSynevel decodes the synevel's data before the factory picks the peer cipher for it.
    peerCipher = env.cipherFor(getSynevel());   
    
    if (peerCipher != null)
      aliases = synevel.decodeSubKeys(peerCipher);
    else
      aliases = null;
  }
  
  /**
   * Created on first request from the current synevel; a failure surfaces as error 263.
   */
  public MelDataAccessManager getMelAccess()
  {
    ensureMelAccess();
    return melAccess;
  }
  
  /**
   * Decodes the data with the session codec on every call, not only when first loaded.
   */
  public Synevel getSynevel()
  {
  	if ( synevel == null )
  	  ensureHandle();
  	  	  
    synevel.decodeData(session, false);
    
    return synevel;
  }
  
  public Hashtable getLocalItems()
  {
  	return localItems;
  }
  
  // Object methods
  //
  
  public String toString()
  {
  	return "DataacsMgr=[_muid=" + managerUid + ", _synevel=" + synevel + ", _melDataAccess=" + melAccess + "]";
  }

  public boolean hasPeerKey()
  {
  	return peerCipher != null;
  }

  /**
   * Ensure that the reply store and its header are loaded and that the
   * data cipher is set up; creates a header if asked and none exists.
   * 
   * @param createHeader
   * @see #ensureHandle
   */
  private void ensureStore(boolean createHeader)
  {
    try
    {
      // The synevel must be present because the cipher below is derived from it.
      ensureHandle();
      
      // Runs only while the header or the store is missing, so a later call with both set costs
      // nothing.
      if ( currentHeader == null || dataStore == null )
      {
      	dataStore = storage.getNode(managerUid);
        if ( dataStore != null && currentHeader == null )
          currentHeader = dataStore.getReplySet();
          
        // The cipher and nonce are derived before any header is created, because createHeader
        // passes this same cipher and nonce into the new ReplySet.
        if ( cipher == null )
        {
  	  	  if ( currentHeader == null )
  	  	  {
  	  	  	nonce = env.generateNonce();
  	  	  }
  	  	  else
  	  	  {
  	  	  	currentHeader.decodeBody(session);
  	  	  	nonce = currentHeader.getData();
  	  	  }
  	  	  
  	  	  cipher = env.decodeWithKey(synevel, nonce); 
        }
        
        // A header is only created when asked and no store exists at all; a store found without a
        // header is left as it is.
        if ( currentHeader == null || dataStore == null )
        {  
          if ( createHeader && dataStore == null )
          {
          	if ( createHeader )
          	{
              dataStore = createHeader();
              currentHeader = dataStore.getReplySet();
          	}
          }
        }
      }
    }
    catch (Exception x)
    {
      // The exception records whether creation was requested.
      throw new ProtocolException(
        (short) 240,
        createHeader,
        x,
        (byte) 3);
    }
  }
  
  private void ensureMelAccess()
  {
    try
    {
      if ( melAccess == null )
      	melAccess = new MelDataAccessManager(env, synevel, true);
    }
    catch (Exception x)
    {
      throw new ProtocolException(
        (short) 263,
        synevel,
        x,
        (byte) 3,
        new Integer(managerUid));
    }
  }  
  
  /**
   * Create a new header and store it.
   */
  private ConnectionStore createHeader()
  {
  	try
  	{
      ensureHandle();
  	  
  	  // Each new header takes the next move count.
  	  int mcount = getSynevel().incrementMoveCount();
  	  byte typeId = 0;
  	  Date now;
  	  long lastSeq = 0;

  	  // The synevel is saved before the header so that the incremented move count is stored.
  	  handle.modifySynevel(synevel);
  	  
  	  try
  	  {
  	    // Record-store slot 3 holds the last sequence, read with a default of -1, so the first
  	    // header gets 0. A stored 7 gives 8, which is written back. If the read throws, 0 is used.
  	    lastSeq = storage.getLong(3, -1L) + 1;
  	  }
  	  catch (Exception x)
  	  {
  	  	// no sequence, set to 0...
  	  }
  	  
  	  storage.setLong(3, lastSeq);
  	  
  	  now = clock.nextDate();
	    typeId = synevel.getTypeId();
  	  
  	  // The header carries the synevel's muid, size and type, the move count, the sequence, the
  	  // key ring and the store's cipher and nonce.
  	  ReplySet header = new ReplySet(session, synevel.getMuid(), synevel.getSize(), 
  	      mcount, (int) lastSeq, now, flags, limit, keyRing, cipher, typeId, nonce);
  	
  	  header.setQuestionNumber(synevel.getRevision());
      // The header's question number is the synevel revision and its part number is -2.
      header.setPartNumber((short) -2);
      
      // The returned store becomes dataStore in ensureStore.
      return storage.getRecordStore(header);
  	}
  	catch (Exception x)
  	{
  		throw new ProtocolException(
  				(short) 241,
  				this,
  				x,
  				(byte) 4,
          new Integer(managerUid));
  	}
  }
  
  
  private void deleteReply(Reply r)
  {
  	try
  	{
  	  // Asks the store first so an absent reply is skipped. The caller must make sure dataStore is
  	  // not null.
  	  if ( dataStore.isDbQuestion(r) )
  		  dataStore.deleteQuestion(r);
  	}
  	catch (Exception x)
  	{
  		throw new ProtocolException(
  				(short) 245,
  				r,
  				x);
  	}
  }
  
  /**
   * Delete a set of replies from cache.
   * 
   * @param rz
   */
  public void deleteReplies(Vector rz)
  {
    // A null vector does nothing. No store is created, so with no store nothing is deleted. Each
    // element is cast to Reply, and a failure inside deleteReply (245) is wrapped again as 245
    // with the whole vector.
    if ( rz != null )
    {
      try
      {
        ensureStore(false);
        
        if ( dataStore != null )
        {
          for ( int i = 0, s = rz.size(); i < s; i++ )
            deleteReply((Reply)rz.elementAt(i));
        }
      }
      catch (Exception x)
      {
      	throw new ProtocolException(
    			(short) 245,
    			rz,
    			x,
    			(byte) 3,
          new Integer(managerUid));
      }
    }
  }
  
  /**
   * Loads the index entry and synevel once. ProtocolException is unchecked, so the 261 and 262
   * errors are caught here and end up as the cause of error 260.
   */
  private void ensureHandle()
  {
    try
    {
    	// Loads only while no handle is held; close clears the handle so the next call reloads it
    	// and replaces synevel.
    	if ( handle == null )
    	{
        handle = storage.getIndexEntry(managerUid);
        
        if ( handle == null )
      	  throw new ProtocolException(
		        (short) 261, 
		        managerUid,
		        (byte) 3);
        
        synevel = handle.getSynevel();
      
        if ( synevel == null )
      	  throw new ProtocolException(
		        (short) 262, 
		        managerUid,
		        (byte) 3);
    	}
    }
    catch (Exception x)
    {
      throw new ProtocolException(
    	  (short) 260,
    	  managerUid + "/" + storage,
    	  x,
    	  (byte) 3,
        new Integer(managerUid)); 
    }
  }  

  public void updateHeader(short qn, short qn2, short qn3, short pn, boolean updateSynevel)
  {
  	try
  	{
  		// Passing true creates a header and store when no store exists, before the four numbers
  		// are written.
  		ensureStore(true);
  		
  		currentHeader.setQuestionNumber(qn);
  		currentHeader.setQuestionCtn(qn2);
  		currentHeader.setQuestionCta(qn3);
  		currentHeader.setPartNumber(pn);
  		
  		if ( updateSynevel )
  		{
  		  // The header flag is always set. The synevel is flagged and saved only when it is not
  		  // compact.
  		  currentHeader.setFlags((byte) 1);
  		  
        if ( getSynevel().isCompact() == false )
        {
          synevel.setFlag((byte) 1);
          saveSynevel(synevel);
        }
  		}
  		
  		// The changed header is written back whether or not the synevel was touched.
  		dataStore.updateReplySet(currentHeader);
  	}
  	catch (Exception x)
  	{
  		throw new ProtocolException(
  				(short) 244,
  				currentHeader,
  				x);
  	}
  }
  
  /**
   * Save a Synevel into the local store.
   * 
   * @param mr
   */
  public void saveSynevel(Synevel mr)
  {
  	try
  	{  	
      ensureHandle();
      // Writes through the index entry, so ensureHandle must have loaded it.
      handle.modifySynevel(mr);
  	}
  	catch (Exception x)
  	{
  		throw new ProtocolException(
	        (short) 243,
	        mr,
	        x);
  	}
  }
  
  /**
   * Save a Reply into local store.
   * 
   * @param p
   */
  public void storeReply(Reply p)
  {
  	try
  	{
  		// Creates the store and header on the first stored reply.
  		ensureStore(true);
      
      onReply(currentHeader.getMessageCount(), p);
      
      // A reply the store already holds is not inserted again, so storing it twice leaves one
      // copy.
      if ( dataStore.isDbQuestion(p) == false )
        dataStore.insertQuestion(p);
  	}
  	catch (Exception x)
  	{
  		throw new ProtocolException(
	        (short) 242,
	        p,
	        x,
	        (byte) 3,
          new Integer(managerUid));
  	}
  }
  
  
  private void onReply(int mcount, Reply r)
  {
    // No bookkeeping is done for a stored reply.
  }

  /**
   * Drops the cached questions and flushes mel access; the header, store and cipher stay loaded.
   */
  public void clearCaches()
  {
    if ( melAccess != null )
      melAccess.flush();
      
    objectCache.clear();
  }
  
  /**
   * Reads the reply header again from the synevel's store, after clearCaches.
   */
  public void reloadCaches()
  {
    // Dropping only the header makes ensureStore fetch the node and its header again. The cipher
    // and nonce are kept because they are only derived while the cipher is null.
    currentHeader = null;
    ensureStore(false);
  }

  /**
   * Clear the local items and the dirty flag.
   */
  public void clearAll()
  {
    // Named items and subscriptions are kept.
    localItems.clear();
    clearDirty();
  } 
  
  public void clearDirty()
  {
    dirty = false;
  }
  
  public void close()
  {
  	// Closes the index entry, then the store, then mel access. If closing the entry throws (264),
  	// the store is not reached and handle stays set. The cipher and header are not reset.
  	objectCache.clear();
  	
  	if ( handle != null )
  	{
  		try
  		{
  	    handle.close();
  		}
  		catch (Exception x)
  		{
    		throw new ProtocolException(
    			(short) 264,
    			this,
    			x,
    			(byte) 3,
          new Integer(managerUid));  			
  		}
  		
  		handle = null;
  	}
  	
  	if ( dataStore != null )
  	{  	
  	  try
  	  {
  	    dataStore.close();
  	  }
      catch ( Exception x )
      {
      	throw new ProtocolException(
        	(short) 265,
        	this,
        	x,
        	(byte) 3,
          new Integer(managerUid));
      }
  	  
      dataStore = null;
  	}
  	
  	if ( melAccess != null )
  	  melAccess.close();
  }

  public Object getItem(String name)
  {
    // A null or unknown name gives null.
    if ( name == null )
      return null;
    else
    {
      Object rc = null;
    
			try
			{ 
			  StoredMelVariable mv;
	      Cipher ciph;
	    
      	mv = (StoredMelVariable) namedItems.get(name);
      
      	if ( mv == null )
      	  return null;
      	else
      	{
        	// The variable is decrypted with the session codec before the factory chooses a cipher
        	// for it. With no cipher, error 302 is only logged and null is returned. Other
        	// failures become 301.
        	mv.decrypt(session);
        	ciph = env.cipherFor(mv);
        	
        	if ( ciph == null )
           	  env.getErrorLog().handleException(new ProtocolException((short) 302, mv, (byte) 3, new Integer(managerUid))); 
        	else
      		  rc = mv.readValue(ciph);
      	}
    	}
    	catch (Exception x)
    	{
    		throw new ProtocolException(
  				(short) 301,
  				name,
  				x,
  				(byte) 3,
          new Integer(managerUid));
    	}
    	
    	return rc;
    }
  }
  
  /**
   * Add a value to the subscriptions kept under the given id.
   * @param muid
   * @param novalue
   */
  public void addSubscription(long muid, String novalue)
  {
    // The first value for an id creates its Vector. Vector.contains uses equals, so adding the
    // same string twice keeps one entry.
    Long user = new Long(muid);
    Vector subs = (Vector) subscriptions.get(user);        
    
    if ( subs == null )
    {
      subs = new Vector();
      subscriptions.put(user, subs);
    }
    
    if ( subs.contains(novalue) == false )
      subs.add(novalue);
  }
  
  public void putItem(StoredMelVariable mv)
  {
    // A variable with the same name replaces the earlier one.
    namedItems.put(mv.getName(), mv);
  }
  
  public void commit() throws Exception
  {
  	storage.beginTransaction();
  }
  
  public void rollback() throws Exception
  {
  	storage.openStore();
  }
  
  public void resetRange(int minKey, int maxKey)
  {
    // Clears the named items and marks the manager dirty, along with storing the new bounds.
    namedItems.clear();
    dirty = true;
    this.minKey = minKey;
    this.maxKey = maxKey;
  }
  
  public void putLocalItem(String name, Object val)
  { 
    try
    {
      // Names must be non-blank and at most 192 characters, so a 193-character name fails. The 300
      // thrown here is caught below and rethrown as 300 carrying the value.
      if ( StringUtil.isBlank(name) || name.length() > 192 )
        throw new ProtocolException(
          (short) 300, 
          name,
          null,
          (byte) 3,
          new Integer(managerUid));
      
      // Each local variable gets its own fresh nonce and a cipher derived from the synevel and
      // that nonce, separate from the store cipher.
      byte nonce[] = env.generateNonce();
      Cipher ciph = env.decodeWithKey(synevel, nonce);
      StoredMelVariable var = new StoredMelVariable(
    	    managerUid, name, val, session, ciph, (short) 0, synevel.getTypeId(), nonce, clock.nextDate());
      localItems.put(name, var);
    }
    catch (Exception x)
    {
      throw new ProtocolException(
        (short) 300, 
        val,
        x,
        (byte) 3,
        new Integer(managerUid));
    }
  }
  
  /**
   * Get the definition of a question.
   * @param qnum
   * @return the question, or null for a negative number
   */
  public Question getDefinition(short qnum)
  {
  	Question q = null;
  	
  	if ( qnum < 0 )
  	  return null;
  	else
  	  q = loadDefinition(new Short(qnum));
  	
  	return q;
  }
  
  public Question loadDefinition(Short key)
  {
    Question rc = null;
    
    try
    {
    	// On a cache hit the question is returned as already deserialized.
    	rc = (Question) objectCache.get(key);
    	
      if ( rc == null )
      {
	    	ensureHandle();
	    	rc = handle.getQuestion(key);
	      
	    	// Missing (211) and answerless (209) questions are both thrown inside the try, so
	    	// callers see them as the cause of error 210.
	    	if ( rc == null )
	        throw new ProtocolException((short) 211, key, (byte) 3, new Integer(managerUid));	      

	    	// Uses the peer cipher and the synevel's decoded data.
	    	rc.deserialize(session, peerCipher, getSynevel().getData());
	    	
	    	AnswerRecord ao[] = rc.getAnswers();
      	
	      if ( ao.length > 0 )
	      {
	      	// Answers, restrictions and validations are sorted only while the record store reports
	      	// it is not open.
	      	if ( storage.isOpen() == false )
	      	{
		        Sorter.sortArray(ao);
		        Sorter.sortArray(rc.getRestrictions());
		        Sorter.sortArray(rc.getValidations());
	      	}
	      }
	      else
	        throw new ProtocolException((short) 209, this, (byte) 3, new Integer(managerUid));      	
	      
        objectCache.put(key, rc);
      }
    }
    catch (Exception x)
    {
  		throw new ProtocolException(
				(short) 210,
				this + "/" + key,
				x,
				(byte) 3,
        new Integer(managerUid));      
    }
    
    return rc;
  }
  
  // Encrypt AND Decrypt all data.
  //
  public String decryptData(byte data[])
  {
    // The store cipher and nonce with 'p' appended, the same as in encryptString, so
    // encryptString's output can be passed back here. Both need a store load first.
    return cipher.decrypt(data, DataUtils.appendByte(nonce, (byte) 'p'));
  }  

  public byte[] encryptString(String v)
  {
    return cipher.encrypt(v, DataUtils.appendByte(nonce, (byte) 'p'));
  }  

  
  /**
   * Get the full set of stored replies.
   * @return
   */
  public Reply[] getAllReplies()
  {
  	try
  	{
  		// Does not create a store; with none there is an empty array.
  		ensureStore(false);
  		
  		if ( dataStore == null )
  		  return new Reply[0];
  		else
  		  return dataStore.getQuestions();
  	}
  	catch (Exception x)
  	{
  		throw new ProtocolException(
        (short) 248,
        dataStore,
        x,
        (byte) 3,
        new Integer(managerUid));
  	}
  }

  /**
   * Get the stored replies matching the given MUID, keys and question.
   * @param muid
   * @param hz
   * @param qnum
   * @return
   */
  public Reply[] getRepliesFor(long muid, byte hz[][], short qnum)
  {
  	try
  	{
  		ensureStore(false);
  		
  		if ( dataStore == null )
  		  return new Reply[0];
  		else
  		{
  		  // Errors are wrapped as 248 carrying the current header.
  		  Reply rc[] = dataStore.getQuestionsAbove(muid, hz, qnum);
  		  
  			for ( int i = rc.length - 1; i >= 0; i-- )
  			{
  				Reply p = rc[i];
  			}
  			
  		  return rc;
  		}
  	}
  	catch (Exception x)
  	{
  		throw new ProtocolException(
        (short) 248,
        currentHeader,
        x);
  	}
  }
  
  public Reply[] getRepliesBy(short qn, long muid, byte hz[][])
  {
  	try
  	{
  		ensureStore(false);
  		
  		if ( dataStore == null )
  		  return new Reply[0];
  		else
  		  return dataStore.getQuestionsMatching(qn, muid, hz);
  	}
  	catch (Exception x)
  	{
  		throw new ProtocolException(
        (short) 248,
        dataStore,
        x);
  	}
  }
  
  /**
   * Validate the stored replies by following their chains until nothing changes.
   * @throws Exception
   */
  public Reply[] orderReplies() throws Exception
  {
    // Runs outside the try, so a failure here leaves as its own 248 rather than 249.
    Reply rz[] = getAllReplies();    try
    {
      int cnt = rz.length;
      // The copy is changed by tryConsume; the original array stays as loaded and appears in the
      // 249 message.
      Reply rz2[] = new Reply[cnt];

      java.lang.System.arraycopy(rz, 0, rz2, 0, cnt);
      boolean hasTop = false;
      synevel.decodeData(session, false);
      
      // This local flag only drives the loop; the dirty field is untouched.
      boolean dirty = false;
      
      // A pass repeats whenever any tryConsume replaced a reply, so replies made ready by a
      // replacement are checked again. The loop ends after a pass with no replacement.
      do
      {	  
        dirty = false;
		    for ( int i = 0; i < cnt; i++ )
		    {
		    	Reply rx = rz2[i];
          
		    	if ( rx == null )
		    	  throw new IllegalStateException("ReplySet contains null reply");
		    	else
		    	{
		        rx.decodeBody(session);
		        
		        if ( rx.isValid() == false )
		        {
		          if ( checkReplyReady(rz2, rx) )
		          {
			      	  Question q = getDefinition(rx.getQuestionNum());
		          	
			      	  // Only questions with non-negative default points take part in consumption.
			      	  if ( q.getDefaultPoints() >= 0 )
			      	  {
					      	if ( isReplyChainValid(rz2, rx) )
					      	{
					      	  if ( tryConsume(rx, rz2, q) )
					      	    dirty = true;
					      	}
			      	  }
		      	  }
		        }
		    	
		        // hasTop is checked on the object read at the start of the iteration. It stays set
		        // across passes once any valid reply carries the synevel revision as its question
		        // number.
		        if ( rx.isValid() )
		      	  if ( synevel.getRevision() == rx.getQuestionNum() )
	 	      		hasTop = true;
		    	}
		    }
      }
      while (dirty == true);
      
      // A missing start is only logged, once for the header and once per reply, and the array is
      // still returned.
      if ( hasTop == false )
      {
      	env.getErrorLog().handleException(new ProtocolException((short) 250, 
      			"ReplySet with " + cnt + " replies has no start: " + currentHeader, 
      			(byte) 3, new Integer(managerUid)));
      	
      	for ( int i = 0; i < cnt; i++ )
      	{
      	  Reply rx = rz2[i];
      		env.getErrorLog().handleException(new ProtocolException((short) 250, 
      				"Reply " + i + ": " + rx, 
      				(byte) 3, new Integer(managerUid)));
      	}
      }
      
      return rz2;
      
    }
    catch (Exception x)
    {
  		throw new ProtocolException(
        (short) 249,
        StringUtil.arrayToString(rz),
        x,
        (byte) 3,
        new Integer(managerUid));
    }    
  }

  /**
   * Get the header of the stored reply set.
   * 
   * @see #getHeader
   */
  public ReplySet getStoredHeader()
  {
  	try
  	{
  	  // Reads the header anew from the store rather than returning currentHeader; null without a
  	  // store.
  	  ensureStore(false);  	  
  	  
  	  if ( dataStore == null )
  	    return null;
  	  else
  	  	return dataStore.getReplySet();
  	}
  	catch (Exception x)
  	{
  		throw new ProtocolException(
            (short) 247,
            dataStore,
            x,
            (byte) 3,
            new Integer(managerUid));
  	}
  }

  
  public Cipher getPeerCipher()
  {
    return peerCipher;
  }

  public Cipher getCipher()
  {
    return cipher;
  }

  public Codec getSession()
  {
    return session;
  }
  
  public String[] getAliases()
  {
    return aliases;
  }

  public CachedRecordStore getStorage()
  {
  	return storage;
  }  
  
  public DataAccessManager(ManagerFactory eev, ConnectionStore rs)
    throws Exception
  {
  	// Builds the manager around an already open store. The header gives the muid, which finds the
  	// index entry and synevel, and managerUid is taken from the synevel. flags and limit stay zero
  	// and the key ring stays empty.
  	env = eev;
  	clock = env.getConfig();
    clock.initialize();
  	bridge = env.getPlatform();
  	storage = bridge.getRecordStore();
  	session = bridge.getCompressionCodec();
  	dataStore = rs;
  	currentHeader = dataStore.getReplySet();
  	handle = storage.getIndexEntry(currentHeader.getMuid());
  	synevel = handle.getSynevel();
  	managerUid = synevel.getMuid();
  	melAccess = null;
  	
  	// The handle is already set here, so this call does no loading.
  	ensureHandle();
    
  	peerCipher = env.cipherFor(synevel);
  }
  
  

}
