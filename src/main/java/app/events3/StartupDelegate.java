/*
 * Boots the application and hands a first state to the controller, chosen either from command-line
 * arguments or as the default menu-plus-sync state. Both public entry points, runCommandLine and
 * startup, first run initialize. initialize migrates data, opens the record store, builds or
 * reuses the StateMachine and ManagerFactory, loads the AppSettings options and calls reloadAll on
 * the synevel manager, reporting progress through the client's logEvent. The command handlers then
 * build chains of MainMenuState, SyncState, ControllerStateSync and SystemExitState objects and
 * pass the head to controller.start. As ErrorLog it turns exceptions into ErrorRecord entries in
 * the record store's tree log, and as ResultStore it keeps the first non-empty int array given for
 * each EventSink.
 */
package app.events3;

import java.util.Hashtable;

import app.controller.ControllerStateSync;
import app.controller.MainMenuState;
import app.controller.MenuInfoState;
import app.controller.MenuOptionsController;
import app.controller.MenuStartSynevelState;
import app.controller.SyncState;
import app.controller.SystemExitState;
import app.error.ProtocolException;
import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.menu.model.ItemKey;
import app.migrate.MigrationRunner;
import app.synevel.ErrorRecord;
import app.store3.EventSink;
import app.store4.CachedRecordStore;
import path.PathResolver;
import app.store4.TreeStore;
import app.util.DataUtils;
import app.util.NumberUtil;
import services.ServiceLocator;
import push.PushManager;

public class StartupDelegate implements ErrorLog, ResultStore 
{

    /**
     * Delegates to the full constructor with a null parent; parent is used only when initialize
     * builds the ManagerFactory.
     */
    public StartupDelegate(EventOptions environment, boolean developer_, long sequence_,
	        		ClientContext2 client_, StartupHooks hooks, ManagerCallbacks callbacks, ServiceLocator serviceLocator) {
		this(environment, developer_, sequence_, client_, hooks, callbacks, serviceLocator, null);
	}

    public StartupDelegate(EventOptions environment, boolean developer_, long sequence_,
                           ClientContext2 client_, StartupHooks hooks, ManagerCallbacks callbacks, ServiceLocator serviceLocator, ClientContext parent) {
        this.environment=environment;
        environment.getClient();
        this.developer=developer_;
        this.sequence=sequence_;
        this.client=client_;
        this.hooks=hooks;
        // callbacks join the CancelGroup first; initialize later registers the controller and the
        // manager factory with the same group.
        context.register(callbacks);
        this.serviceLocator= serviceLocator;
        this.resultMap=new Hashtable();
        this.parent=parent;
    }

    /**
     * Forwards a percentage and a stage label to the client's logEvent. initialize sends 10 up to
     * 100 in order, or 99 with the exception text on failure.
     */
    private void reportProgress(int progress, String info)
    {
        client.logEvent(progress, info);
    }

    /**
     * Log exception.
     * 
     * @param record
     * @param ex 
     */
    private Throwable logException(ErrorRecord record, Throwable ex, Throwable top) {
        // Recursive: each ProtocolException level fills the same record and descends into its
        // cause. Reporting to serviceLocator happens once, at the first level that is either not a
        // ProtocolException or has no cause, and always passes top, the outermost exception.
        // Returns that reported throwable, or null for null input.
        if( ex == null ) {
            return null;
        }
        if( ex instanceof ProtocolException ) {
            ProtocolException rex = (ProtocolException) ex;
            // Severity only ever rises across the chain. Non-zero retry count, delay and timeout
            // overwrite the module id, module data id and document id, so the deepest non-zero
            // value wins.
            if (record.getSeverity() < rex.getSeverity()) {
                record.setSeverity(rex.getSeverity());
            }
            if( rex.getRetryCount() != 0 ) {
                record.setModuleId(rex.getRetryCount());
            }
            if( rex.getDelayMillis() != 0L ) {
                record.setModuleDataId(rex.getDelayMillis());
            }
            if( rex.getTimeoutMillis() != 0L ) {
                record.setDocumentId(rex.getTimeoutMillis());
            }

            Throwable cause = rex.getCause();
            if( cause == null ) {
                record.setCode(rex.getErrorCode());
                record.setMessage(ex.getMessage());
                serviceLocator.reportError(top, ex, record);
                return ex;
            }
            else {
                // Example: ProtocolException code 155 wrapping an IOException. This level sets
                // code 155 and adds "155:<its message>". The next call sets the class name and
                // message from the IOException and keeps the severity already set, then reports.
                record.setCode(rex.getErrorCode());
                record.addInformation("" + rex.getErrorCode() + ":" + rex.getMessage());
                return logException(record, cause, top);
            }
        }
        else {
            // The class name is Class.toString output, for example "class java.io.IOException".
            // Severity 3 is applied only when no ProtocolException level has set one.
            record.setClassName(ex.getClass() + "");
            if( record.getSeverity() == 0 ) {
                record.setSeverity((byte) 3);
            }
            record.setMessage(ex.getMessage());
            serviceLocator.reportError(top, ex, record);
            return ex;
        }
    }

    /**
     * Prepare and execute a category command.
     */
	private boolean runCategory(String[] list) throws Exception
	{
		try
        {
            // Sets a pending synevel refresh with depth equal to the number of path elements
            // before advancing a MainMenuState for that key. beginTransaction runs whether or not
            // entries are found. Any exception calls endTransaction and is rethrown for the
            // command-line caller to log.
            serviceLocator.getRecordStore().openStore();
            managerFactory.getSynevelManager().setPendingRefresh(true);
            managerFactory.getSynevelManager().setDepth(list.length);

            ItemKey key=new ItemKey(list);
            MainMenuState target=new MainMenuState(managerFactory, key);
            target.advance();
            serviceLocator.getRecordStore().beginTransaction();
            // Without entries under the key, returns false without starting the controller. For
            // -category this makes runCommandLine fall through to the default start.
            if(target.hasAnyEntries()==false) return false;

            SyncState target2=new SyncState(managerFactory, target);
            controller.start(target2);
            return true;
        }
        catch (Exception cause)
        {
            serviceLocator.getRecordStore().endTransaction();
            throw cause;
        }
	}

    /**
     * Execute the info command.
     */
    private void runInfo() throws Exception
    {
        SystemExitState next=new SystemExitState(0,managerFactory);
        MenuInfoState target2=new MenuInfoState(managerFactory, next, false);
        controller.start(target2);
    }

    /**
     * Execute the default action.
     */
    private void initializeSyncDefault()
    {
        // A zero-length key, the same one the -register command passes to registerCategory.
        ItemKey item=new ItemKey(new String[0]);
        MainMenuState menu=new MainMenuState(managerFactory, item);
        SyncState target=new SyncState(managerFactory, menu);
        controller.start(target);
    }

    /**
     * Execute the options command.
     */
    private void showOptions() throws Exception
    {
        SystemExitState next=new SystemExitState(0,managerFactory);
        MenuOptionsController target2=new MenuOptionsController(managerFactory, next);
        controller.start(target2);
    }

    /**
     * Execute the register command.
     * 
     * @param id
     * @param hash
     */
    private void registerCategory(long id, long hash, String[] list) throws Exception
    {
        // resetIfChanged runs before setParticipant, so it compares the incoming id and hash with
        // the registration stored before this call.
        resetIfChanged(id, hash);
        customization.setParticipant(id, hash);
        managerFactory.getSynevelManager().setDepth(list.length);
        ItemKey key=new ItemKey(list);
        MainMenuState target=new MainMenuState(managerFactory, key);
        SystemExitState next=new SystemExitState(-1,managerFactory);
        // Mode byte 17, as in runSyncSilent, with the menu as both of its first two states and an
        // exit with code -1 as the third.
        ControllerStateSync startup=new ControllerStateSync(managerFactory, target, target, next, ( byte )17, false, null, -1, -1, false);
        controller.start(startup);
    }

    /**
     * Execute the register command.
     * 
     * @param id
     * @param hash
     * @param idx
     */
    private void registerExecute(long id, long hash, int idx) throws Exception
    {
        resetIfChanged(id, hash);
        customization.setParticipant(id, hash);
        // Menu for entry idx, followed by an exit with code 0. It is wrapped in the same
        // ControllerStateSync setup as registerCategory.
        MenuStartSynevelState menu=new MenuStartSynevelState(managerFactory, new SystemExitState(0,this.managerFactory), idx);
        SystemExitState next=new SystemExitState(-1,managerFactory);
        ControllerStateSync startup=new ControllerStateSync(managerFactory, menu, menu, next, ( byte )17, false, null, -1, -1, false);
        controller.start(startup);
    }

    /**
     * Execute the register command.
     * 
     * @param id
     * @param hash
     */
    private void registerSyncSilent(long id, long hash) throws Exception
    {
        resetIfChanged(id, hash);
        customization.setParticipant(id, hash);
        // Applies the registration, then starts a silent sync with no menu state.
        runSyncSilent();
    }

    /**
     * Store the device id if it changed, then open the default menu.
     * @throws Exception
     */
    private void startSync() throws Exception
    {
        final int did0 = serviceLocator.getDeviceInfo().getDeviceHash();
        // Clears the sign bit so the stored value is never negative. For example, -5 (0xFFFFFFFB)
        // becomes 0x7FFFFFFB = 2147483643, while 42 stays 42.
        int did1=did0&0x7fffffff;
        final long old = managerFactory.getPlatform().getRecordStore().getLong( 1, Long.MAX_VALUE );
        // Long.MAX_VALUE is the default for an empty slot 1, so a first run always writes.
        // Otherwise the value is written only when the stored value, cut to int, differs.
        if( old == Long.MAX_VALUE || did1 != ( int )old ) {
            managerFactory.getPlatform().getRecordStore().setLong( 1, did1 );
        }
        initializeSyncDefault();
    }

    /**
     * Execute the sync command.
     */
    private void runSync() throws Exception
    {
        // Exit states with codes -2, -1 and 2 fill the three state slots. runSync and
        // runSyncSilent differ only in the mode byte: 1 here, 17 there.
        SystemExitState context2=new SystemExitState(-2,managerFactory);
        SystemExitState completion=new SystemExitState(-1,managerFactory);
        SystemExitState state=new SystemExitState(2,managerFactory);
		ControllerStateSync target=new ControllerStateSync(managerFactory, context2, completion, state, ( byte )1, false, null, -1, -1, false);
		controller.start(target);
    }

    /**
     * Execute the sync silent command.
     */
    private void runSyncSilent() throws Exception
    {
        SystemExitState context2=new SystemExitState(-2,managerFactory);
        SystemExitState completion=new SystemExitState(-1,managerFactory);
        SystemExitState state=new SystemExitState(2,managerFactory);
		ControllerStateSync target=new ControllerStateSync(managerFactory, context2, completion, state, ( byte )17, false, null, -1, -1, false);
		controller.start(target);
    }

    /**
     * The id is compared with getParticipantId and the second value with getSecret.
     */
    private void resetIfChanged( long sda, long sda_1_ ) throws Exception {
        // A mismatch in either value clears data access, sync data and customizations, writes 2 to
        // store slot 15 and forces a synevel refresh. Matching values change nothing.
        if( customization.getParticipantId() != sda ||
            customization.getSecret() != sda_1_ ) {
            // Registration differs from the stored one: reset stored state
            managerFactory.getDataAccess().reset();
            managerFactory.getSyncManager().reset();
            managerFactory.getPlatform().getRecordStore().setLong( 15, 2L );
            customization.reset();
            managerFactory.getSynevelManager().setPendingRefresh( true );
        }
    }

    /**
     * Initialize controller, datastore and application.
     * @throws Exception
     */
    private void initialize() throws Exception
    {
        // The order matters: StateMachine takes the record store opened above, ManagerFactory
        // takes the controller, customization comes from the ManagerFactory, and push and
        // reloadAll use both.
        reportProgress(10, "Upgrade");
        MigrationRunner.getInstance().migrate(serviceLocator.getUpgradeProvider(), serviceLocator.getCompressionCodec(), client, serviceLocator.getLocalizer(), serviceLocator.getProfile());

        reportProgress(20, "Dataaccess");
        CachedRecordStore db = serviceLocator.getRecordStore();
        db.openDatabases();
        db.openStore();
        try{
            reportProgress(30, "Controller");
            // Built only when null, so a repeated initialize reuses it but registers it with
            // context again. The same holds for managerFactory below.
            if (controller == null)
                controller = new StateMachine(context, client,
                                          this, environment, developer,
                                          sequence, serviceLocator.getRecordStore(), serviceLocator.getQuizListener());
            context.register(controller);

            reportProgress(50, "ManagerFactory");
            if (managerFactory == null)
                managerFactory
                        = new ManagerFactory(environment, serviceLocator, client,
                                hooks, context, this, controller,
                                this, parent);
            context.register(managerFactory);

            reportProgress(60, "Customizations");
            customization = managerFactory.getOptionStore();
            // Start time is taken after the controller and factory exist, not when the constructor
            // runs.
            customization.setStartTime(System.currentTimeMillis());
            // the folders the scripts' path placeholders stand for
            customization.setBaseDirectory(PathResolver.buildPlaceholderMap(db, serviceLocator.getFileSpi(), db.getKeyStore(),
                    db.getCryptoSettings(), serviceLocator.getFileLogger(), hooks));
            // the platform options' stored values reach their parts (the document pools' SD card)
            customization.initCustomOptions();

            PushManager pm=managerFactory.getPushManager();
            // Push starts only when a PushManager exists and customization.isPushEnabled() is
            // true.
            if (pm != null && customization.isPushEnabled()) {
                reportProgress(65, "PushService");
                // A failed push start is logged as ProtocolException 155 through the manager
                // factory's error log and does not stop startup.
                try{
                    pm.startPush();
                } catch (Exception ioex) {
                    managerFactory.getErrorLog()
                            .handleException(new ProtocolException((short) 155,
                                    "Exception upon PushManager initialization", ioex, ( byte )3));
                }
            }

            reportProgress(70, "List");
            managerFactory.getSynevelManager().reloadAll(true, false);

            reportProgress(100, "Controller start");
     	} catch(Exception e){
        	// Any failure is shown as progress 99 and rethrown, so the caller never reaches
        	// controller.start.
        	reportProgress(99, "Error: " + e);
        	throw e;
        } finally {
            // beginTransaction runs on the success path and on the failure path.
            db.beginTransaction();
        }
    }

    @Override
    public void storeResult(EventSink key, int[] result)
    {
        // Null keys, null arrays and empty arrays are ignored, and only the first array stored for
        // a key is kept. Example: storeResult(k, {4,7}) followed by storeResult(k, {9}) leaves
        // Integer[]{4,7} under k.
        if (key!=null && result!=null && result.length>0)
        {
            if (resultMap.containsKey(key)==false)
            {
                Integer[] data=DataUtils.toIntegerArray(result);
                resultMap.put(key,data);
            }
        }
    }

	@Override
	public Hashtable getResults()
	{
		// Returns the live map rather than a copy, so callers see later additions.
		return resultMap;
	}

    @Override
    public void handleException(Exception ex) {
        ErrorRecord record=new ErrorRecord();
        // The record takes its time from environment.nextSequence, and logException then fills the
        // rest.
        record.setTime(environment.nextSequence());
        logException(record, ex, ex);
        ErrorRecord[] list=null;
        // Exceptions thrown inside this try while finding, deleting or saving errors are
        // swallowed.
        try
        {
            TreeStore log=serviceLocator.getRecordStore().getTrees();
            list=log.findErrors( record );
            if (list!=null && list.length>1)
            {
                // Example: matching records with times 5, 9 and 7. The one with time 9 is deleted
                // and the new record saved, leaving three matches. With zero or one match, the
                // record is simply added.
                int count=list.length;
                if (count>=2)
                {
                    long time=0;
                    ErrorRecord element=null;

                    // drop the newest matching record before adding this one
                    for (int i=0; i<list.length; i++)
                    {
                        ErrorRecord temp=list[i];
                        long recordTime=temp.getTime();
                        // time starts at 0 and the test is strict, so records with time 0 or less
                        // are never picked. If all are, nothing is deleted.
                        if (recordTime>time)
                        {
                            element=temp;
                            time=recordTime;
                        }
                    }
                    if (element!=null) log.deleteError(element);
                    log.saveError(record);
                }
            }
            else
            {
                log.saveError(record);
            }
        }
        catch (Exception e){}
    }

    /**
     * Null until initialize has run.
     */
    public ManagerFactory getManagerFactory()
    {
        return managerFactory;
    }


    /**
     * Always runs initialize first. Exceptions from it, and from the sync, syncsilent, info and
     * options handlers, propagate to the caller. Handlers that parse arguments catch their
     * exceptions, log them through handleException, and then either return false or fall through
     * to the default start.
     */
    public boolean runCommandLine(String[] args) throws Exception
    {
        initialize();
        if (args != null) {
        	final int len = args.length;
        	// args[0] must be longer than one character. Its first character is dropped after
        	// lowercasing and trimming, so "-Sync" becomes "sync".
        	if (len > 0 && args[ 0 ].length() > 1 ) {

				final String command = args[ 0 ].toLowerCase().trim().substring( 1 );
				if (command.equalsIgnoreCase( "sync" )) {
					runSync();
					return true;
				}

				if (command.equalsIgnoreCase( "syncsilent" )) {
					runSyncSilent();
					return true;
				}

				if (command.equalsIgnoreCase( "register" )) {
					// Needs an id and a code. args[1] goes through Long.parseLong and args[2]
					// through NumberUtil.decodeBase34. Extra arguments are ignored, and a missing
					// code returns false.
					if (len > 2) {
						try {
							long id = Long.parseLong( args[ 1 ] );
							long hash = NumberUtil.decodeBase34( args[ 2 ] );
							String[] list = new String[ 0 ];
							registerCategory( id, hash, list );
							return true;
						} catch (Exception ex) {
							handleException( new ProtocolException( (short) 1,
									"Commandline startup with parameter -register caused an exception", ex, (byte) 3 ) );
						}
					}
					return false;
				}

				if (command.equalsIgnoreCase( "start" )) {
					try {
						startSync();
						return true;
					} catch (Exception ex) {
						handleException( new ProtocolException( (short) 1,
								"Commandline startup with parameter -start caused an exception", ex, (byte) 3 ) );
					}
					return false;
				}

				if (command.equalsIgnoreCase( "registersyncsilent" )) {
					if (len > 2) {
						try {
							long id = Long.parseLong( args[ 1 ] );
							long hash = NumberUtil.decodeBase34( args[ 2 ] );
							registerSyncSilent( id, hash );
							return true;
						} catch (Exception ex) {
							handleException( new ProtocolException( (short) 1,
									"Commandline startup with parameter -registersyncsilent caused an exception", ex, (byte) 3 ) );
						}
					}
					return false;
				}

				if (command.equalsIgnoreCase( "info" )) {
					runInfo();
					return true;
				}

				if (command.equalsIgnoreCase( "options" )) {
					showOptions();
					return true;
				}

				if (command.equalsIgnoreCase( "category" )) {
					// Every argument after the command becomes one path element. If runCategory
					// returns false or throws, no return is taken here and execution reaches the
					// default start.
					if (len > 1) {
						String[] list = new String[ len - 1 ];
						for (int i = 1; i < len; i++) {
							list[ i - 1 ] = args[ i ];
						}
						try {
							if (runCategory( list )) {
								return true;
							}
						} catch (Exception ex) {
							handleException( new ProtocolException( (short) 1,
									"Commandline startup with parameter -category caused an exception", ex, (byte) 3 ) );
						}
					}
				} else if( command.equalsIgnoreCase( "categoryforce" )) {
					// Unlike -category, the result of runCategory is returned directly, so no
					// entries means false with no default start.
					if (len > 1) {
						String[] list = new String[ len - 1 ];
						for (int i = 1; i < len; i++) {
							list[ i - 1 ] = args[ i ];
						}
						try {
							return runCategory( list );
						} catch (Exception ex) {
							handleException( new ProtocolException( (short) 1,
									"Commandline startup with parameter -categoryforce caused an exception", ex, (byte) 3 ) );
						}
					}
					return false;
				} else if( command.equalsIgnoreCase( "registercategory" )) {
					// Needs an id, a code and at least one path element. On a parse or start
					// failure this branch falls through to the default start.
					if (len > 3) {
						try {
							long id = Long.parseLong( args[ 1 ] );
							long hash = NumberUtil.decodeBase34( args[ 2 ] );
							String[] list = new String[ len - 3 ];
							for (int i = 3; i < len; i++) {
								list[ i - 3 ] = args[ i ];
							}
							registerCategory( id, hash, list );
							return true;
						} catch (Exception ex) {
							handleException( new ProtocolException( (short) 1,
									"Commandline startup with parameter -registercategory caused an exception", ex, (byte) 3 ) );
						}
					}
				} else if( command.equalsIgnoreCase( "registercategoryforce" )) {
					// Runs the same steps as -registercategory but returns false when arguments
					// are missing or fail.
					if (len > 3) {
						try {
							long id = Long.parseLong( args[ 1 ] );
							long hash = NumberUtil.decodeBase34( args[ 2 ] );
							String[] list = new String[ len - 3 ];
							for (int i = 3; i < len; i++) {
								list[ i - 3 ] = args[ i ];
							}
							registerCategory( id, hash, list );
							return true;
						} catch (Exception ex) {
							handleException( new ProtocolException( (short) 1,
									"Commandline startup with parameter -registercategoryforce caused an exception", ex, (byte) 3 ) );
						}
					}
					return false;
				} else if( command.equalsIgnoreCase( "execute" )) {
					// args[1] is the entry index, started directly without a sync. Too few
					// arguments or a parse failure fall through to the default start.
					if (len > 1) {
						try {
							int idx = Integer.parseInt( args[ 1 ] );
							SystemExitState context2 = new SystemExitState(0,this.managerFactory);
							MenuStartSynevelState menu = new MenuStartSynevelState(managerFactory, context2, idx);
							controller.start(menu);
							return true;
						} catch (Exception ex) {
							handleException( new ProtocolException( (short) 1,
									"Commandline startup with parameter -synevel caused an exception", ex, (byte) 3 ) );
						}
					}
				} else if( command.equalsIgnoreCase( "registerexecute" )) {
					// resetIfChanged runs here and again inside registerExecute, both times before
					// setParticipant.
					if (len > 3) {
						try {
							long id = Long.parseLong( args[ 1 ] );
							long hash = NumberUtil.decodeBase34( args[ 2 ] );
							int idx = Integer.parseInt( args[ 3 ] );
							resetIfChanged(id, hash);
							registerExecute(id, hash, idx);
							return true;
						} catch (Exception ex) {
							handleException( new ProtocolException( (short) 1,
									"Commandline startup with parameter -registerexecute caused an exception", ex, (byte) 3 ) );
						}
					}
					return false;
				} else if( command.equalsIgnoreCase( "executeforce" )) {
					// Same start as -execute, but returns false on missing or failing arguments.
					if (len > 1) {
						try {
							int idx = Integer.parseInt( args[ 1 ] );
							SystemExitState context2 = new SystemExitState(0,this.managerFactory);
							MenuStartSynevelState menu = new MenuStartSynevelState(managerFactory, context2, idx);
							controller.start(menu);
							return true;
						} catch (Exception ex) {
							handleException( new ProtocolException( (short) 1,
									"Commandline startup with parameter -moveletforce caused an exception", ex, (byte) 3 ) );
						}
					}
					return false;
				} else if( command.equalsIgnoreCase( "registerexecuteforce" )) {
					// Inlines the registerExecute steps: reset check, participant, menu at idx,
					// then ControllerStateSync with mode 17 and an exit with code -1.
					if (len > 3) {
						try {
							long id = Long.parseLong( args[ 1 ] );
							long hash = NumberUtil.decodeBase34( args[ 2 ] );
							int idx = Integer.parseInt( args[ 3 ] );
							resetIfChanged(id, hash);
							customization.setParticipant(id, hash);
							MenuStartSynevelState menu = new MenuStartSynevelState(managerFactory, new SystemExitState(0,this.managerFactory), idx);
							SystemExitState completed=new SystemExitState(-1,managerFactory);
							ControllerStateSync sync_startup=new ControllerStateSync(managerFactory, menu, menu, completed, ( byte )17, false, null, -1, -1, false);
							controller.start(sync_startup);
							return true;
						} catch (Exception ex) {
							handleException( new ProtocolException( (short) 1,
									"Commandline startup with parameter -moveletforce caused an exception", ex, (byte) 3 ) );
						}
					}
					return false;
				}
        	}
		}
        // Reached for null or empty args, a one-character first argument, unknown commands, and
        // the fall-through cases above. Always returns true.
        initializeSyncDefault();

        return true;
    }


    /**
     * Same initialization as runCommandLine, followed by the default menu-plus-sync start with no
     * argument handling.
     */
    public void startup() throws Exception
    {
        initialize();
        initializeSyncDefault();
    }


    /**
     * Exposes this object through its ResultStore interface, the one that holds the same
     * resultMap.
     */
    public app.events3.ResultStore asStore() {
        return this;
    }

    @Override
    public String toString()
    {
    	// Fixed text that shows no field values.
    	return "ZenlaroStartupDelegate=[]";
    }


    private final EventOptions environment;
    private final StartupHooks hooks;
    private final boolean developer;
    private final long sequence;
    private ClientContext parent;
    /**
     * Null until initialize; every command method reads it, so initialize must run first.
     */
    private ManagerFactory managerFactory;
    /**
     * The ManagerFactory's option store, set in initialize. resetIfChanged and the register paths
     * read and update it.
     */
    private AppSettings customization;
    private final ClientContext2 client;
    /**
     * Created lazily in initialize; every command path starts its first state through it.
     */
    private StateMachine controller;
    /**
     * Groups the callbacks, the controller and the manager factory in the order they are
     * registered.
     */
    private final CancelGroup context=new CancelGroup();
    private final ServiceLocator serviceLocator;
    /**
     * Holds EventSink keys mapped to Integer arrays, filled only by storeResult.
     */
    private final Hashtable resultMap;
}
