/*
 * Implements the script interpreter's host calls by routing each one to a collaborator taken from
 * the ManagerFactory. Variables and records go to the MelDataAccessManager, connections to the
 * platform's TransportDriver plus a ConnectionSlots registry, images to the image converter, and
 * logging, analytics and quiz events to optional platform services. Scope tables pushed by
 * enterScope and popped by exitScope hold indexed variables; the helper's cache map is used when
 * none is pushed. connect hands out slot ids that the read, write and close calls take. Failures
 * become MelException objects that are either thrown or passed to the ErrorLog with a neutral
 * return value.
 */
package app.mel;

import app.crypto.Cipher;
import app.customization.CustomizationManager;
import app.data.DataAccessManager;
import app.error.MelException;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.logging.LogLevels;
import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.synevel.Synevel;
import app.synevel.Question;
import app.pricing.ProcedureManager;
import app.quiz.listener.QuizListener;
import app.script.ScriptInterpreter;
import app.script.ValueNode;
import app.store4.CachedRecordStore;
import app.text2.TextCodec;
import app.transfer.FileTransfer;
import app.transport.ConfigStore;
import app.transport.ProtocolSetting;
import app.transport.TransportDriver;
import app.util.DataUtils;
import app.util.ImageInfo;
import app.util.ImageInfoParser;
import app.util.StringUtil;
import callbacks2.AnalyticsTracker;
import callbacks2.EventCallback;
import imagecodec.ImageCropper;
import imagecodec.ImageEncoder;
import path.PathResolver;
import remote.SettingsStore;
import storage2.FileSpi;
import services.ServiceLocator;
import settings.StorageSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Stack;

public abstract class MelRuntimeBase extends ScriptInterpreter
{
	/**
	 * Stack of per-scope Hashtables keyed by Short variable index. enterScope pushes and exitScope
	 * pops, so the two calls must pair. When the stack is empty, currentScope falls back to the
	 * helper's cache map.
	 */
	private final Stack hashtableStack = new Stack();
	/**
	 * Created lazily by startRequest and dropped by onUpdate when all three of its arguments are
	 * null. processReply, processRequestResult and validateRequest do nothing, or return false,
	 * while it is null.
	 */
	protected ProcedureManager eventHandler = null;
	protected final EventOptions settings;
	protected final boolean platform;
	protected ErrorLog errorHandler;
	protected final ManagerFactory context;
	protected final CustomizationManager resourceStore;
	protected final CachedRecordStore mediaService;
	/**
	 * Registry of connection slots: connect allocates a slot and registers a ProtocolSetting in
	 * it, close and dumpState release it, and the read, write and HTTP calls look the setting up
	 * by id.
	 */
	private final ConnectionSlots connections;
	protected final MelDataAccessManager helper;
	protected final ServiceLocator services;
	protected final Cipher ioBuffer;
	protected final TextCodec resourceProvider;
	protected final AppSettings appSettings;
	/**
	 * Taken from factory.getCache(); showMessage and setLogPrefix forward to it.
	 */
	private final KeyIndex logSink;

	public MelRuntimeBase(final ManagerFactory factory, final DataAccessManager databaseAccess) {		
		// Splits the DataAccessManager into its MEL access helper and peer cipher, so both public
		// constructors end in the private constructor below.
		this(factory, databaseAccess.getMelAccess(), databaseAccess.getPeerCipher());
	}

	private Hashtable currentScope() {
		// getOrCreateVariable and setVariableValue both resolve through this, so with no scope
		// pushed they read and write the helper's cache map directly.
		return this.hashtableStack.isEmpty() ? this.helper.getCacheMap() : ((Hashtable)this.hashtableStack.peek());
	}
	
	/** URLs inside the deployed webapps directory are read-only for scripts. */
	private boolean isLocalUrl(final String url) throws Exception {
		// A plain substring test, so the deployment directory value may occur anywhere in the url.
		// deployWebapp writes the value compared here, so each deployment changes which urls count
		// as local.
		return StringUtil.containsString(url, this.mediaService.getCryptoSettings().getValue());
	}
	
	/**
	 * Throws MelException 383 when the connection was registered as read-only in connect.
	 */
	private void checkWritable(final short connectionId) {
		// find yields null for a slot that was never registered or has been released; both cases
		// give the same error code as a write to a flagged connection, with the id as the error
		// text.
		final ProtocolSetting protocolSetting = this.connections.find(connectionId);
		if (protocolSetting == null) {
			throw new MelException((short) 383, "" + connectionId, new Exception("Cannot write to connectionID= " + connectionId + " since connection does not exist anymore."), (byte) 2, new Integer(this.helper.getMuid()));
		}
		if (protocolSetting.isEnabled()) {			
			final Integer muid = new Integer(this.helper.getMuid());
			throw new MelException((short) 383, "" + connectionId, new Exception("It is not allowed to write to the given url: " + protocolSetting.getName()), (byte) 2, muid);
		}
	}
	
	/**
	 * Turns a script url into the form the transport driver is handed. Protocol 9 has its
	 * placeholders replaced from the base directory. Protocol 8 is mapped to a file system path.
	 * Every other protocol passes through unchanged.
	 */
	private String resolveUrl(final short protocolType, final String url) throws Exception {
		switch (protocolType) {
			default: {
				return url;
			}
			case 9: {
				return StringUtil.replaceWithMap(this.context.getOptionStore().getBaseDirectory(), url);
			}
			case 8: {
				// The local-url test below runs on the original url, not on this stripped path.
				final String path = StringUtil.replaceAllOccurrences(url, "file:", "");
				final String basePath = this.context.getPlatform().getFileSpi().getSeparator();
				// Urls inside the deployment directory only get their separators normalized.
				// Others are resolved against the network path and the base directory.
				if (this.isLocalUrl(url)) {
					return PathResolver.normalizeSeparators(path, basePath);
				}
				return PathResolver.resolvePath(path, this.context.getPlatform().getNetworkInfo().getPath(), this.context.getOptionStore().getBaseDirectory(), basePath);
			}
		}
	}
	
	/**
	 * Matching ignores case, and anything else, null included, gives -1. The codes do not follow
	 * the order of the checks: "append" is 5 and "delete" is 4. connect only accepts code 2
	 * ("file") on a read-only url.
	 */
	private short parseAccessMode(final String mode) {
		if ("get".equalsIgnoreCase(mode)) {
			return 0;
		}
		if ("post".equalsIgnoreCase(mode)) {
			return 1;
		}
		if ("file".equalsIgnoreCase(mode)) {
			return 2;
		}
		if ("dir".equalsIgnoreCase(mode)) {
			return 3;
		}
		if ("append".equalsIgnoreCase(mode)) {
			return 5;
		}
		if ("delete".equalsIgnoreCase(mode)) {
			return 4;
		}
		if ("name".equalsIgnoreCase(mode)) {
			return 6;
		}
		if ("location".equalsIgnoreCase(mode)) {
			return 7;
		}
		return -1;
	}
	
	/**
	 * Null or empty params pass. Protocol 9 accepts any keys, and protocols 0 and 1 check against
	 * the HTTP header names. Protocol 2 uses the security property names, 3 the socket options and
	 * 6 the serial properties; any other protocol rejects all params.
	 */
	private void validateParams(final short protocolType, final Hashtable params) throws RuntimeException {
		if (params != null && !params.isEmpty()) {
			String s = null;
			// Used only in the error text: protocol 0 reports "HTTP", 1 "HTTPS", 2 "BTSPP", and 3
			// and 6 keep "SOCKET".
			String protocolName = "SOCKET";
			String[] allowedNames;
			switch (protocolType) {
				default: {
					throw new RuntimeException("The specified protocol does not support connection startup parameters");
				}
				case 9: {
					return;
				}
				case 0: {
					s = "HTTP";
					allowedNames = TransportDriver.httpHeaderNames;
					protocolName = ((s == null) ? "HTTPS" : s);
					break;
				}
				case 1: {
					allowedNames = TransportDriver.httpHeaderNames;
					protocolName = ((s == null) ? "HTTPS" : s);
					break;
				}
				case 2: {
					allowedNames = TransportDriver.securityPropertyNames;
					protocolName = "BTSPP";
					break;
				}
				case 3: {
					allowedNames = TransportDriver.socketOptionNames;
					break;
				}
				case 6: {
					allowedNames = TransportDriver.serialPropertyNames;
					break;
				}
			}
			// Every key must match an allowed name, ignoring case, or the first unmatched key
			// aborts the check. For example, key "Foo" on protocol 3 throws "...not valid for the
			// protocol SOCKET", which connect reports as error 388. connect runs this before
			// removing connectTimeout and readTimeout, so those keys are checked here too.
			final Enumeration keys = params.keys();
			while (keys.hasMoreElements()) {
				final String key = (String)keys.nextElement();
				boolean found = false;
				for (int i = 0; i < allowedNames.length; ++i) {
					if (key.equalsIgnoreCase(allowedNames[i])) {
						found = true;
						break;
					}
				}
				if (!found) {
					throw new RuntimeException("Parameter \"" + key + "\" is not valid for the protocol " + protocolName);
				}
			}
		}
	}
	
	/**
	 * Derives the protocol again from the url stored at connect time rather than keeping it per
	 * slot; an unknown or released id yields false.
	 */
	private boolean isHttpConnection(final short connectionId) {
		final ProtocolSetting protocolSetting = this.connections.find(connectionId);
		if (protocolSetting == null) {
			return false;
		}
		final short protocolType = this.getProtocolType(protocolSetting.getName());
		return protocolType == 0 || protocolType == 1;
	}
	
	private boolean containsProtocol(final short[] protocols, final short protocolType) {
		for (int i = 0; i < protocols.length; ++i) {
			if (protocols[i] == protocolType) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void endScript() {
		this.context.getPlatform().shutdown();
	}
	
	@Override
	public String getHttpErrorStream(final short connectionId) {
		if (this.platform) {
			new StringBuilder().append("getHttpErrorStream(").append(connectionId).append(")");
			throw null;
		}
		// A missing driver yields null. Every failure, including the non-HTTP check thrown just
		// below, is rethrown as error 496 with the cause attached, whereas getHttpResponseCode
		// reports and returns -1.
		try {
			final TransportDriver handler = this.services.getTransportDriver();
			if (handler != null) {
				if (!this.isHttpConnection(connectionId)) {
					throw new Exception("getHttpErrorStream() is only supported for connections bound to protocol HTTP or HTTPS.");
				}
				return handler.getErrorText(connectionId);
			}
			else {
				return null;
			}
		}
		catch (Exception ex) {
			throw new MelException((short) 496, "getHttpErrorStream() for connectionID=" + connectionId + " failed.", ex, (byte) 2, new Integer(this.helper.getMuid()));
		}
	}
	
	@Override
	protected void continueLoop() {
		// enterLoop, continueLoop and exitLoop map to startSession, endSession and dispatch on the
		// tracker. Each is a silent no-op when the platform has no tracker.
		final AnalyticsTracker tracker = this.services.getTracker();
		if (tracker != null) {
			tracker.endSession();
		}
	}
	
	@Override
	public void setGlobalVariableValue(final String name, final Object value) {
		if (this.platform) {
			new StringBuilder().append("setGlobalVariableValue(varNameId=").append(name).append(", value=")
					.append(StringUtil.objectToString(value)).append(")");
			throw null;
		}
		// Writes through the global accessor first; the quiz listener is told the variable name
		// only after the store has succeeded.
		this.helper.getGlobalAccessor().setVariable(name, value);
		final QuizListener locator = this.services.getQuizListener();
		if (locator != null) {
			locator.onError(name);
		}
	}
	
	@Override
	public Hashtable getCookies() {
		// Returns the module's stopAndCollect result; without a GPS module the caller gets a fresh
		// empty table, not null.
		if (this.services.getGpsModule() != null) {
			return this.services.getGpsModule().stopAndCollect();
		}
		return new Hashtable();
	}
	
	@Override
	public void close(final short connectionId) {
		try {
			if (this.platform) {
				new StringBuilder().append("close(").append(connectionId).append(")");
				throw null;
			}
			// An open slot is reset on the driver and then released. With no driver nothing
			// happens and the slot stays registered. Closing an unknown id is only reported, not
			// thrown.
			if (this.connections.isInUse(connectionId)) {
				final TransportDriver handler = this.services.getTransportDriver();
				if (handler != null) {
					handler.resetDevice(connectionId);
					this.connections.release(connectionId);
				}
			}
			else {
				final MelException ex = new MelException((short) 385, "Closing connection on connectionID=" + connectionId + " failed since no connection for this id exists.", (byte) 2, new Integer(this.helper.getMuid()));
				this.errorHandler.handleException(ex);
			}
		}
		catch (Exception ex2) {
			// Any failure from the driver or the registry is rethrown as error 385 with the cause
			// attached.
			throw new MelException((short) 385, connectionId, ex2, (byte) 2, new Integer(this.helper.getMuid()));
		}
	}
	
	@Override
	public short getHttpResponseCode(final short connectionId) {
		if (this.platform) {
			new StringBuilder().append("getHttpResponseCode(").append(connectionId).append(")");
			throw null;
		}
		// Returns -1 in two cases: when there is no driver, and after reporting error 494 for a
		// connection that is not HTTP or HTTPS. Neither case throws.
		final TransportDriver handler = this.services.getTransportDriver();
		if (handler != null) {
			if (this.isHttpConnection(connectionId)) {
				return handler.mapCode(connectionId);
			}
			this.errorHandler.handleException(new MelException((short) 494, "getHttpReponseCode() for connectionID=" + connectionId + " not supported (only HTTP/HTTPS connections support this function)", null, (byte) 2, new Integer(this.helper.getMuid())));
		}
		return -1;
	}
	
	@Override
	public void exitScope() {
		// Pops before notifying, so popping an empty stack throws EmptyStackException and the
		// listener is not called.
		this.hashtableStack.pop();
		final QuizListener locator = this.services.getQuizListener();
		if (locator != null) {
			locator.onSubmit();
		}
	}
	
	@Override
	protected void recordValue(final String event, final long time) {
		final AnalyticsTracker tracker = this.services.getTracker();
		if (tracker != null) {
			tracker.trackEvent(event, time);
		}
	}
	
	@Override
	public void setGlobalVariableValueWithNamespace(final String name, final Object value, final String namespace) {
		if (this.platform) {
			new StringBuilder().append("setGlobalVariableValue(varNameId=").append(name).append(", value=")
					.append(StringUtil.objectToString(value)).append(", namespace=").append(namespace).append(")");
			throw null;
		}
		// Namespaces are addressed by prefixing "#" to the name, so namespace "a" maps to accessor
		// "#a"; the get counterpart uses the same prefix.
		this.helper.getNamespaceAccessor("#" + namespace).setVariable(name, value);
		final QuizListener locator = this.services.getQuizListener();
		if (locator != null) {
			locator.onError(name);
		}
	}
	
	@Override
	protected Hashtable getResponseBuffer(final Hashtable hashtable) {
		throw null;
	}
	
	@Override
	public String getHttpResponseMessage(final short connectionId) {
		if (this.platform) {
			new StringBuilder().append("getHttpResponseCode(").append(connectionId).append(")");
			throw null;
		}
		try {
			final TransportDriver handler = this.services.getTransportDriver();
			// Same shape as getHttpErrorStream, but the driver's getDeviceName result is returned
			// and failures are rethrown as error 495.
			if (handler != null) {
				if (!this.isHttpConnection(connectionId)) {
					throw new Exception("getHttpResponseMessage() is only supported for connections bound to protocol HTTP or HTTPS.");
				}
				return handler.getDeviceName(connectionId);
			}
			else {
				return null;
			}
		}
		catch (Exception ex) {
			throw new MelException((short) 495, "getHttpReponseMessage() for connectionID=" + connectionId + " failed.", ex, (byte) 2, new Integer(this.helper.getMuid()));
		}
	}
	
	@Override
	protected void enterLoop() {
		final AnalyticsTracker tracker = this.services.getTracker();
		if (tracker != null) {
			tracker.startSession();
		}
	}
	
	@Override
	public void finishScript() {
		// Commits pending changes held by the data access helper.
		this.helper.commit();
	}
	
	@Override
	public byte[] loadIcon(final byte iconId) {
		// Icon ids are offset by 228, so byte values -128..127 map to resource ids 100..355. For
		// example, iconId=0 reads icon 228. A failure yields an empty array after reporting, never
		// null.
		try {
			return this.resourceStore.getIconData((short)(iconId + 228));
		}
		catch (Exception ex) {
			final int muid = this.helper.getMuid();
			this.errorHandler.handleException(new MelException((short) 416, "Exception occured upon loading icon data for icon ID: " + iconId, ex, (byte) 2, new Integer(muid)));
			return new byte[0];
		}
	}
	
	@Override
	public void enterScope() {
		// Notifies before pushing, the reverse of exitScope, so the listener sees the previous
		// scope still on top.
		final QuizListener locator = this.services.getQuizListener();
		if (locator != null) {
			locator.onFinish();
		}
		this.hashtableStack.push(new Hashtable());
	}
	
	@Override
	public void saveImageToMediaStorage(final byte[] imageData, final String fileName) {
		// With no file SPI the call does nothing and reports nothing.
		final FileSpi fileSpi = this.context.getPlatform().getFileSpi();
		if (fileSpi != null) {
			try {
				// The checks run in order: non-empty data, image type 0 or 2, and a non-blank file
				// name. The first failure is reported as error 493 and not thrown, and its message
				// is carried into the report.
				if (DataUtils.isEmptyBytes(imageData)) {
					throw new Exception("There is no valid image data provided.");
				}
				final byte imageType = ImageInfoParser.getImageType(imageData);
				if (imageType != 0 && imageType != 2) {
					throw new Exception("The image type " + ImageInfoParser.getExtensionByType(imageType) + " is not supported.");
				}
				if (StringUtil.isBlank(fileName)) {
					throw new Exception("There is no valid fileName provided.");
				}
				fileSpi.saveToPictures(imageData, fileName);
			}
			catch (Exception ex) {
				final MelException ex2 = new MelException((short) 493, "saveImageToMediaStorage() failed (" + ex.getMessage() + ")", (byte) 2);
				this.errorHandler.handleException(ex2);
			}
		}
	}
	
	@Override
	protected void onUpdate(final String docType, final String userDefined, final String userDefinedName) {
		// Removes the procedure matching the three names. Passing all three as null also drops the
		// manager, so the next startRequest builds a fresh ProcedureManager.
		if (this.eventHandler != null) {
			this.eventHandler.removeProcedure(docType, userDefined, userDefinedName);
		}
		if (docType == null && userDefined == null && userDefinedName == null) {
			this.eventHandler = null;
		}
	}
	
	@Override
	protected Hashtable getImageInfo(final byte[] imageData) {
		// Empty data or an unrecognized type is reported as error 482 and the method returns null;
		// it never throws for those cases.
		if (DataUtils.isEmptyBytes(imageData)) {
			final MelException ex = new MelException((short) 482, "getImageInfo() failed - imageData is empty", (byte) 2);
			this.errorHandler.handleException(ex);
		}
		else {
			final byte imageType = ImageInfoParser.getImageType(imageData);
			// PCX is tested separately because it is accepted even when getImageType returns -1.
			// The "type" entry is "pcx" in that case, and otherwise the extension for the detected
			// type.
			if (imageType != -1 || ImageInfoParser.isPcx(imageData)) {
				final ImageInfo imageInfo = ImageInfoParser.getImageInfo(imageData);
				final Hashtable hashtable = new Hashtable();
				if (ImageInfoParser.isPcx(imageData)) {
					hashtable.put("type", "pcx");
				}
				else {
					hashtable.put("type", ImageInfoParser.getExtensionByType(imageType));
				}
				// Width, height and file size come from ImageInfoParser.getImageInfo and are
				// stored under lowercase keys.
				hashtable.put("width", imageInfo.getWidth());
				hashtable.put("height", imageInfo.getHeight());
				hashtable.put("filesize", imageInfo.getFileSize());
				return hashtable;
			}
			final MelException ex2 = new MelException((short) 482, "getImageInfo() failed - imageData represents not an image or an unsupported image type", (byte) 2);
			this.errorHandler.handleException(ex2);
		}
		return null;
	}
	
	@Override
	public Object invokeFunction(final long pid, final String group, final Hashtable params, final Hashtable results) {
		// Passes the call straight to helper.executeQuery and returns its result as is.
		return this.helper.executeQuery(pid, group, params, results);
	}
	
	@Override
	protected Hashtable prepareRequest(final Hashtable hashtable) {
		throw null;
	}
	
	@Override
	protected void startRequest(final String docType, final String userDefined, final String userDefinedName, final Hashtable haccKeys, final Hashtable rtypes, final Hashtable itypes, final Hashtable ptypes) {
		// Creates the manager on first use, handing it this runtime; later calls add procedures to
		// the same instance until onUpdate clears it.
		if (this.eventHandler == null) {
			this.eventHandler = new ProcedureManager(this);
		}
		this.eventHandler.createProcedure(docType, userDefined, userDefinedName, haccKeys, rtypes, itypes, ptypes);
	}
	
	@Override
	public long getLastRunTime() {
		return this.appSettings.getLastRunTime();
	}
	
	@Override
	public String readTextAll(final short connectionId, String defaultEncoding) {
		if (this.platform) {
			new StringBuilder().append("readTextAll(").append(connectionId).append(")");
			throw null;
		}
		try {
			final TransportDriver handler = this.services.getTransportDriver();
			if (handler != null) {
				// An unknown or released id throws here, which is rethrown below as error 387.
				final ProtocolSetting protocolSetting = this.connections.find(connectionId);
				if (protocolSetting == null) {
					throw new Exception("Cannot read from connectionID= " + connectionId + " since connection does not exist anymore.");
				}
				// Reads at most the connection's stored limit (getPriority on the ProtocolSetting
				// built in connect).
				final byte[] readBytes = handler.readBytes(connectionId, protocolSetting.getPriority());
				// The encoding is taken from the argument, then the app default, then the platform
				// default when both are null.
				if (defaultEncoding == null) {
					defaultEncoding = this.appSettings.getDefaultEncoding();
				}
				if (defaultEncoding == null) {
					return new String(readBytes);
				}
				try {
					return new String(readBytes, defaultEncoding);
				}
				catch (UnsupportedEncodingException ex) {
					// An unsupported encoding is reported as error 380 through writeErrorMessage,
					// and the bytes are then decoded with the platform default instead of failing.
					this.writeErrorMessage("The specified encoding: " + defaultEncoding + " is not supported on your device. readTextAll was executed using the device's default encoding instead", ex);
					return new String(readBytes);
				}
			}
			else {
				return null;
			}
		}
		catch (Exception ex2) {
			// Every failure, including the missing-connection case, becomes error 387 with the
			// original message.
			throw new MelException((short) 387, ex2.getMessage(), ex2, (byte) 2, new Integer(this.helper.getMuid()));
		}
	}
	
	@Override
	protected void speak(final short n, final String text, final long timing) {
		final EventCallback dispatcher = this.services.getEventCallback();
		// Without an event callback the method returns before the command is checked, so even an
		// unknown command is ignored.
		if (dispatcher == null) {
			return;
		}
		switch (n) {
			default: {
				throw new IllegalArgumentException("Unknown command specified for textToSpeach mel method - " + n);
			}
			case 0: {
				dispatcher.trackTiming(text, timing);
				break;
			}
			case 1: {
				// Boolean.valueOf yields true only for "true" in any case; null and any other text
				// disable.
				dispatcher.setEnabled(Boolean.valueOf(text));
				break;
			}
		}
	}
	
	@Override
	protected void processReply(final String profileId, final Hashtable profileData, final Hashtable doctypes, final Hashtable igroups, final Hashtable groups) {
		if (this.eventHandler == null) {
			return;
		}
		// Forwards the reply data to the procedure manager's preRun; processRequestResult below
		// calls postRun with the same first five tables.
		this.eventHandler.preRun(profileId, profileData, doctypes, igroups, groups);
	}
	
	@Override
	public ValueNode getLocalVariableValue(final short index) {
		// The short index becomes a hex string key through StringUtil.longToHex.
		// setLocalVariableValue uses the same conversion, so the two address the same entry.
		final ValueNode value = this.helper.getLocalAccessor().getVariable(StringUtil.longToHex(index));
		if (this.platform) {
			new StringBuilder().append("getLocalVariableValue(varNameId=").append(index).append("): ").append(StringUtil.objectToString(value));
			throw null;
		}
		return value;
	}
	
	@Override
	public byte[] readBinaryAll(final short connectionId, final int length) {
		if (this.platform) {
			new StringBuilder().append("readBinaryAll(").append(connectionId).append(")");
			throw null;
		}
		try {
			final TransportDriver handler = this.services.getTransportDriver();
			// The slot is looked up before the driver is checked, so an unknown id throws error
			// 387 even on a platform without a driver.
			final ProtocolSetting protocolSetting = this.connections.find(connectionId);
			if (protocolSetting == null) {
				throw new Exception("Cannot read from connectionID= " + connectionId + " since connection does not exist anymore.");
			}
			if (handler != null) {
				// A length of zero or less passes no buffer and lets the driver read up to the
				// connection limit. A positive length above the limit throws. Otherwise a buffer
				// of exactly that length is used, so length 1024 reads into 1024 bytes.
				if (length <= 0) {
					return handler.transceive(connectionId, null, protocolSetting.getPriority());
				}
				if (length > protocolSetting.getPriority()) {
					throw new Exception("Cannot read " + length + " bytes from connectionID=" + connectionId + " since the max read limit of 5242880 bytes is exceeded.");
				}
				final byte[] buffer = new byte[length];
				return handler.transceive(connectionId, buffer, protocolSetting.getPriority());
			}
			else {
				return null;
			}
		}
		catch (Exception ex) {
			throw new MelException((short) 387, ex.getMessage(), ex, (byte) 2, new Integer(this.helper.getMuid()));
		}
	}
	
	@Override
	protected void processRequestResult(final String profileId, final Hashtable profileData, final Hashtable doctypes, final Hashtable igroups, final Hashtable groups, final Hashtable haccKeys, final Hashtable rtypes, final Hashtable itypes, final Hashtable ptypes) {
		if (this.eventHandler == null) {
			return;
		}
		this.eventHandler.postRun(profileId, profileData, doctypes, igroups, groups, haccKeys, rtypes, itypes, ptypes);
	}
	
	@Override
	public Hashtable getSnapshot(final long pid, final String key) {
		// Returns helper.getEntryMap for the given pid and key unchanged.
		return this.helper.getEntryMap(pid, key);
	}
	
	@Override
	protected Hashtable buildHeaderTable(final Hashtable hashtable) {
		throw null;
	}
	
	@Override
	protected boolean validateRequest(final String docId, final String docType, final String userDefined, final String userDefinedName, final Hashtable documentData, final Hashtable positionMap, final Hashtable itemMap, final Hashtable params) throws Exception {
		if (this.eventHandler != null) {
			// Returns the manager's verdict, or false when no procedures have been registered
			// through startRequest.
			return this.eventHandler.executeProcedure(docId, docType, userDefined, userDefinedName, documentData, positionMap, itemMap, params);
		}
		return false;
	}
	
	@Override
	protected String getDeviceName() {
		final StorageSettings storageSettings = this.context.getPlatform().getNetworkInfo();
		// Returns the network info path, or null when the platform has no network info.
		return (storageSettings != null) ? storageSettings.getPath() : null;
	}
	
	@Override
	public final Object readDataContainer(final String name) {
		if (this.platform) {
			new StringBuilder().append("readDataContainer(varNameId=").append(name).append(")");
			throw null;
		}
		return this.helper.getContainerValue(name);
	}
	
	@Override
	public void connectNetwork(final boolean b, final String s) {
		final StorageSettings storage = this.services.getNetworkInfo();
		// An absent or disabled network service is reported as error 380, naming the platform
		// type; nothing is thrown.
		if (storage == null || !storage.isEnabled()) {
			final MelException ex = new MelException((short) 380, "The MEL procedure connectNetwork() is not supported by platform " + this.getPlatformType(), (byte) 2);
			this.errorHandler.handleException(ex);
		}
		else {
			storage.setOption(b, s);
		}
	}
	
	@Override
	protected byte getNetworkBearer() {
		final StorageSettings storageSettings = this.context.getPlatform().getNetworkInfo();
		// Returns -1 unless the settings report isWritable and the signal level lies within 0..4.
		// getSignalType and getLocationSource follow the same pattern with ranges 0..2 and 0..3.
		if (storageSettings != null && storageSettings.isWritable()) {
			final byte type = storageSettings.getSignalLevel();
			if (type > -1 && type <= 4) {
				return type;
			}
		}
		return -1;
	}
	
	@Override
	public String readTextLine(final short connectionId, String defaultEncoding) {
		if (this.platform) {
			new StringBuilder().append("readTextLine(").append(connectionId).append(")");
			throw null;
		}
		try {
			// Encoding falls back from the argument to the app default.
			if (defaultEncoding == null) {
				defaultEncoding = this.appSettings.getDefaultEncoding();
			}
			// Encodes a probe string only to find out early whether the encoding exists. The name
			// is still passed to the driver unchanged afterwards.
			if (defaultEncoding != null) {
				"a".getBytes(defaultEncoding);
			}
		}
		catch (UnsupportedEncodingException ex) {
			this.writeErrorMessage("The specified encoding: " + defaultEncoding + " is not supported on your device. readTextLine was executed using the device's default encoding instead", ex);
		}
		try {
			final TransportDriver handler = this.services.getTransportDriver();
			if (handler != null) {
				// Unlike readTextAll, no slot lookup is done here; the driver alone handles an
				// unknown id.
				return handler.getProperty(connectionId, defaultEncoding);
			}
			return null;
		}
		catch (Exception ex2) {
			final Integer muid = new Integer(this.helper.getMuid());
			throw new MelException((short) 387, ex2.getMessage(), ex2, (byte) 2, muid);
		}
	}
	
	@Override
	protected byte getSignalType() {
		final StorageSettings storageSettings = this.context.getPlatform().getNetworkInfo();
		if (storageSettings != null && storageSettings.isMounted()) {
			final byte mode = storageSettings.getSpeedClass();
			if (mode > -1 && mode <= 2) {
				return mode;
			}
		}
		return -1;
	}
	
	@Override
	public long createRecord(final long pid, final String group, final String filter, final String filter1, final String filter2, final String filter3, final int likeType1, final int likeType2, final int likeType3) {
		// Returns the value of helper.count for the group, three filters and their like types.
		return this.helper.count(pid, group, filter, filter1, filter2, filter3, likeType1, likeType2, likeType3);
	}
	
	@Override
	protected byte getLocationSource() {
		final StorageSettings storageSettings = this.context.getPlatform().getNetworkInfo();
		if (storageSettings != null && storageSettings.isHidden()) {
			final byte level = storageSettings.getNetworkType();
			if (level > -1 && level <= 3) {
				return level;
			}
		}
		return -1;
	}
	
	@Override
	public long insertTableEntry(final long pid, final String group, final String filter, final String filter1, final String filter2, final String filter3, final int likeType1, final int likeType2, final int likeType3, final int filter4, final int filter5, final int filter6, final int likeType4, final int likeType5, final int likeType6) {
		// Same as above with three extra integer filters and their modes, via
		// helper.countWithFilters.
		return this.helper.countWithFilters(pid, group, filter, filter1, filter2, filter3, likeType1, likeType2, likeType3, filter4, filter5, filter6, likeType4, likeType5, likeType6);
	}
	
	@Override
	public Hashtable readProperties(final String type) {
		if (this.platform) {
			new StringBuilder().append("readProperties(").append(type).append(")");
			throw null;
		}
		final ConfigStore router = this.services.getConfigStore();
		// Yields null when the platform has no config store; readProperty below behaves the same.
		if (router != null) {
			return router.loadProperties(type);
		}
		return null;
	}
	
	@Override
	public void setLocalVariableValue(final short index, final Object value) {
		if (this.platform) {
			new StringBuilder().append("setLocalVariableValue(varNameId=").append(index).append(", value=").append(StringUtil.objectToString(value))
					.append(")");
			throw null;
		}
		// Uses the same hex key conversion as getLocalVariableValue.
		this.helper.getLocalAccessor().setVariable(StringUtil.longToHex(index), value);
	}
	
	@Override
	public int nextRandomInt() {
		// Returns helper.getVersion; nextRandomSeed below returns helper.getSize in the same way.
		return this.helper.getVersion();
	}
	
	@Override
	public ImageInfo getImage(final short n) {
		// Delegates to the customization manager's getIconMaxSize for the given icon number.
		return this.resourceStore.getIconMaxSize(n);
	}
	
	@Override
	public String readProperty(final String type, final String key) {
		if (this.platform) {
			new StringBuilder().append("readProperty(").append(type).append(",").append(key).append(")");
			throw null;
		}
		final ConfigStore router = this.services.getConfigStore();
		if (router != null) {
			return router.getValue(type, key);
		}
		return null;
	}
	
	@Override
	public void storeBinary(final long pid, final byte[] binaryData) {
		this.helper.setBinaryData(pid, binaryData);
	}
	
	@Override
	public int nextRandomSeed() {
		return this.helper.getSize();
	}
	
	@Override
	protected Hashtable parseTemplate(final Hashtable hashtable) {
		throw null;
	}
	
	@Override
	public void setLogFile(final String s) {
		// The log file name is stored as its UTF-8 bytes.
		this.appSettings.setLogFile(StringUtil.getUtf8Bytes(s));
	}
	
	@Override
	protected void unzipArchive(final String archivePath, final String destinationDirPath) {
		try {
			final FileSpi fileSpi = this.context.getPlatform().getFileSpi();
			final String basePath = fileSpi.getSeparator();
			// Only the archive path is checked for blankness; a blank destination goes on to the
			// unzip call.
			if (StringUtil.isBlank(archivePath)) {
				throw new Exception("archive filepath string is empty, must point to a valid file.");
			}
			// Both paths get their placeholders replaced from the base directory before the
			// existence check, so the check sees the final archive path.
			final String replaceWithMap = StringUtil.replaceWithMap(this.context.getOptionStore().getBaseDirectory(), archivePath);
			final String replaceWithMap2 = StringUtil.replaceWithMap(this.context.getOptionStore().getBaseDirectory(), destinationDirPath);
			if (!fileSpi.fileExists(replaceWithMap)) {
				throw new Exception("archive " + replaceWithMap + " does not exist.");
			}
			fileSpi.unzip(PathResolver.normalizeSeparators(replaceWithMap, basePath), PathResolver.normalizeSeparators(replaceWithMap2, basePath));
		}
		catch (Exception ex) {
			// Only the cause's message is kept in error 430; the cause object itself is not
			// attached.
			throw new MelException((short) 430, "Error in unzipArchive (" + ex.getMessage() + ")", (byte) 2);
		}
	}
	
	@Override
	public final void storeRecord(final long pid, final Hashtable master, final boolean generateHistoryLog, final boolean disableAutoGroup, final boolean disableAutoClear) {
		this.helper.updateEntry(pid, master, generateHistoryLog, disableAutoGroup, disableAutoClear);
	}
	
	@Override
	protected void deployWebapp(final String archivePath, final String destinationPath) {
		try {
			final FileSpi fileSpi = this.context.getPlatform().getFileSpi();
			final String basePath = fileSpi.getSeparator();
			final SettingsStore doDeployment = this.mediaService.getCryptoSettings();
			if (StringUtil.isBlank(archivePath)) {
				throw new Exception("Archive filepath string is empty, must point to a valid file.");
			}
			// The destination is appended to the current deployment directory. With separator "/",
			// base "B" and destination "app", the result is "B/app"; with destination "/app" it is
			// also "B/app". A blank destination deploys into the base itself.
			String deployPath = doDeployment.getValue();
			if (!StringUtil.isBlank(destinationPath)) {
				final String normalizedPath = PathResolver.normalizeSeparators(destinationPath, basePath);
				if (!normalizedPath.startsWith(basePath)) {
					deployPath = deployPath + basePath + normalizedPath;
				}
				else {
					deployPath += normalizedPath;
				}
			}
			// Fails only when both the stored deployment directory and the destination are blank.
			if (StringUtil.isBlank(deployPath)) {
				throw new Exception("Cannot deploy to destination filepath (" + destinationPath + "), is not a valid directory path.");
			}
			final String replaceWithMap = StringUtil.replaceWithMap(this.context.getOptionStore().getBaseDirectory(), archivePath);
			fileSpi.unzip(PathResolver.normalizeSeparators(replaceWithMap, basePath), deployPath);
			// The new path is stored only after the unzip succeeds. isLocalUrl then compares
			// against it, and the next deployWebapp appends to it, so repeated calls nest deeper.
			doDeployment.setValue(deployPath);
		}
		catch (Exception ex) {
			throw new MelException((short) 431, "error in deployWebapp: " + ex.getMessage(), (byte) 2);
		}
	}
	
	@Override
	public void dumpState() {
		final TransportDriver handler = this.services.getTransportDriver();
		if (handler == null) {
			return;
		}
		// Walks every driver slot from 0 up to the slot count. Each slot the factory's registry
		// reports in use is reset and released, while free slots are left alone.
		final int count = handler.getSlotCount();
		final ConnectionSlots registry = this.context.getConnectionSlots();
		for (short n = 0; n < count; ++n) {
			if (registry.isInUse(n)) {
				handler.resetDevice(n);
				this.connections.release(n);
			}
		}
	}
	
	@Override
	public void showMessage(final Hashtable hashtable, final int n) {
		// Forwards the table and index to logSink.addIndex.
		this.logSink.addIndex(hashtable, n);
	}
	
	@Override
	protected Integer getRequestId(final short n, final Hashtable hashtable) {
		throw null;
	}
	
	@Override
	public void disableMenuOption(final byte command) {
		if (this.platform) {
			new StringBuilder().append("disableMenuOption(").append(command).append(")");
			throw null;
		}
		// Forwards to the app settings; enableMenuOption below does the same for the opposite
		// state.
		this.appSettings.disableMenuOption(command);
	}
	
	@Override
	public void enableMenuOption(final byte command) {
		if (this.platform) {
			new StringBuilder().append("enableMenuOption(").append(command).append(")");
			throw null;
		}
		this.appSettings.enableMenuOption(command);
	}
	
	@Override
	public void syncState() {
		final FileTransfer fileTransfer = this.context.getPlatform().getFileLogger();
		// A platform without a file logger makes this a no-op. A wipe failure is reported as error
		// 492 and not thrown.
		if (fileTransfer != null) {
			try {
				fileTransfer.wipeLogFiles();
			}
			catch (Exception ex) {
				final MelException ex2 = new MelException((short) 492, "wipeLogFiles() failed (" + ex.getMessage() + ")", (byte) 2);
				this.errorHandler.handleException(ex2);
			}
		}
	}
	
	@Override
	public boolean isConnectionOpen(final short connectionId) {
		if (this.platform) {
			new StringBuilder().append("isConnectionOpen(").append(connectionId).append(")");
			throw null;
		}
		// Reports whether the registry marks the slot in use, with no call to the driver.
		return this.connections.isInUse(connectionId);
	}
	
	@Override
	public ImageInfo getDisplayImage() {
		// Returns the profile's getCipherKey result as the display image.
		return this.services.getProfile().getCipherKey();
	}
	
	@Override
	public void writeBinaryToStream(final short connectionId, final byte[] data) {
		if (this.platform) {
			new StringBuilder().append("writeTextToStream(").append(connectionId).append(", ").append(data).append(")");
			throw null;
		}
		// Runs before the empty-data check, so writing nothing to a missing or flagged connection
		// still throws error 383.
		this.checkWritable(connectionId);
		if (!DataUtils.isEmptyBytes(data)) {
			final TransportDriver handler = this.services.getTransportDriver();
			if (handler != null) {
				try {
					handler.writeBytes(connectionId, data);
				}
				catch (Exception ex) {
					final Integer muid = new Integer(this.helper.getMuid());
					// The data array is concatenated into the message, so the error text shows the
					// array reference rather than its contents.
					throw new MelException((short) 383, connectionId + "/" + data, ex, (byte) 2, muid);
				}
			}
		}
	}	
	
	@Override
	public byte[] drawText(final String s, final String s2, final String s3, final double n, final double n2, final String s4) {
		// The arguments are reordered for the renderer: the second and third strings go first, and
		// the first string comes third.
		return this.services.getBarcodeRenderer().fetchTile(s2, s3, s, n, n2, s4);
	}
	
	@Override
	protected void markForRestore(final String sourcePath) {
		try {
			// A blank path is rejected before the factory is touched. Any failure is rethrown as
			// error 436 carrying only the message; markForRestoreBackup below does the same with
			// error 434.
			if (StringUtil.isBlank(sourcePath)) {
				throw new Exception("The provided source is not a valid file path.");
			}
			this.context.setMdRestorePath(sourcePath);
		}
		catch (Exception ex) {
			final Integer muid = new Integer(this.helper.getMuid());
			throw new MelException((short) 436, "Error on setting restore flag for source " + sourcePath + "(" + ex.getMessage() + ")", (byte) 2, muid);
		}
	}
	
	@Override
	public final void writeDataContainer(final String name, final Object value, final short secure) {
		if (this.platform) {
			new StringBuilder().append("writeDataContainer(varNameId=").append(name).append(", value=").append(StringUtil.objectToString(value))
					.append(")");
			throw null;
		}
		// Name, value and secure flag pass unchanged to helper.setContainer.
		this.helper.setContainer(name, value, secure);
	}
	
	@Override
	protected void markForRestoreBackup(final String sourcePath) {
		try {
			if (StringUtil.isBlank(sourcePath)) {
				throw new Exception("The provided source is not a valid file path.");
			}
			this.context.setTsRestorePath(sourcePath);
		}
		catch (Exception ex) {
			final Integer muid = new Integer(this.helper.getMuid());
			throw new MelException((short) 434, "Error on setting restore flag for source " + sourcePath + "(" + ex.getMessage() + ")", (byte) 2, muid);
		}
	}
	
	@Override
	protected String getDeviceProperty(final byte property) {
		// The platform's device data (DeviceInfo) holds the model as "Manufacturer Model", and has
		// no operator or network type (getCopyright gives null).
		switch (property) {
			default: {
				// Unknown property ids yield null. Ids 0, 1 and 9 all return the device model, and
				// 6 and 8 both return getCopyright.
				return null;
			}
			case 0: {
				return this.context.getPlatform().getDeviceInfo().getDeviceModel();
			}
			case 1: {
				return this.context.getPlatform().getDeviceInfo().getDeviceModel();
			}
			case 2: {
				return this.context.getPlatform().getDeviceInfo().getOsVersion();
			}
			case 3: {
				return this.context.getPlatform().getDeviceInfo().getBuildDisplay();
			}
			case 4: {
				return this.context.getPlatform().getDeviceInfo().getTelephonyDeviceId();
			}
			case 5: {
				return this.context.getPlatform().getDeviceInfo().getSerial();
			}
			case 6: {
				return this.context.getPlatform().getDeviceInfo().getCopyright();
			}
			case 7: {
				return this.context.getPlatform().getDeviceInfo().getLanguage();
			}
			case 8: {
				return this.context.getPlatform().getDeviceInfo().getCopyright();
			}
			case 9: {
				return this.context.getPlatform().getDeviceInfo().getDeviceModel();
			}
		}
	}
	
	@Override
	public void writeProperties(final String type, final Hashtable newProperties) throws IOException {
		if (this.platform) {
			new StringBuilder().append("writeProperties(").append(type).append(",").append(newProperties).append(")");
			throw null;
		}
		final ConfigStore router = this.services.getConfigStore();
		// With no config store the properties are dropped without error; writeProperty below
		// behaves the same.
		if (router != null) {
			router.saveProperties(type, newProperties);
		}
	}
	
	@Override
	public boolean isDirectory(final String url) {
		if (this.platform) {
			new StringBuilder().append("isDirectory(").append(url).append(")");
			throw null;
		}
		try {
			// The url is always resolved as a file url (type 8), whatever scheme it carries, and
			// the driver's isSupported result is returned.
			final String path = this.resolveUrl((short)8, url);
			final TransportDriver handler = this.services.getTransportDriver();
			if (handler != null) {
				return handler.isSupported(path);
			}
			return false;
		}
		catch (Exception ex) {
			final Integer muid = new Integer(this.helper.getMuid());
			// Any failure, including url resolution, is rethrown as error 432 with the url as the
			// text.
			throw new MelException((short) 432, url, ex, (byte) 2, muid);
		}
	}
	
	public void releaseState() {
		final MelDataAccessManager helper = this.helper;
		// Closes the data access helper; nothing else owned by the runtime is released here.
		if (helper != null) {
			helper.close();
		}
	}
	
	@Override
	public ValueNode getOrCreateVariable(final short index) {
		final Short key = new Short(index);
		final Hashtable scope = this.currentScope();
		final Object value = scope.get(key);
		// An existing ValueNode is returned as is. A raw value, or a missing key, is wrapped in a
		// new node of type 0 and stored, so the next call returns that same node.
		if (value != null && value instanceof ValueNode) {
			return (ValueNode)value;
		}
		final ValueNode valueNode2 = new ValueNode(value, (byte)0, index);
		scope.put(key, valueNode2);
		return valueNode2;
	}
	
	@Override
	public void writeProperty(final String type, final String key, final String value) throws IOException {
		if (this.platform) {
			new StringBuilder().append("writeProperty(").append(type).append(",").append(key).append(",").append(value)
					.append(")");
			throw null;
		}
		final ConfigStore router = this.services.getConfigStore();
		if (router != null) {
			router.saveValue(type, key, value);
		}
	}
	
	@Override
	public long getStartTime() {
		return this.appSettings.getStartTime();
	}
	
	@Override
	public void writeTextToStream(final short connectionId, final String text, String defaultEncoding) {
		if (this.platform) {
			new StringBuilder().append("writeTextToStream(").append(connectionId).append(", ").append(text).append(")");
			throw null;
		}
		this.checkWritable(connectionId);
		// Blank text is skipped entirely, after the writability check has already run.
		if (!StringUtil.isBlank(text)) {
			if (defaultEncoding == null) {
				defaultEncoding = this.appSettings.getDefaultEncoding();
			}
			final TransportDriver handler = this.services.getTransportDriver();
			if (handler != null) {
				try {
					try {
						if (defaultEncoding == null) {
							// With no encoding from the argument or the app default, the platform
							// default is used.
							handler.writeBytes(connectionId, text.getBytes());
						}
						else {
							handler.writeBytes(connectionId, text.getBytes(defaultEncoding));
						}
					}
					catch (UnsupportedEncodingException ex) {
						// An unsupported encoding is reported, then the text is written in the
						// platform default, so the data still goes out.
						this.writeErrorMessage("The specified encoding: " + defaultEncoding + " is not supported on your device. The write call was executed using the device's default encoding instead", ex);
						handler.writeBytes(connectionId, text.getBytes());
					}
				}
				catch (Exception ex2) {
					// Unlike the binary write, this error 383 carries no muid.
					throw new MelException((short) 383, connectionId + "/" + text, ex2, (byte) 2);
				}
			}
		}
	}
	
	@Override
	public byte[] toBitEncoded(final byte[] array, final boolean b) {
		try {
			// The image is decoded to RGB and its size read from the original bytes; elements 0
			// and 1 of that size array are handed to the encoder. Failures become error 417 with
			// the cause.
			final byte[] decodeImage = this.services.getImageConverter().decodeToRgb(array);
			final int[] imageDimensions = this.services.getImageConverter().getImageSize(array);
			return ImageEncoder.encodeBitmap(decodeImage, imageDimensions[0], imageDimensions[1], b);
		}
		catch (Exception ex) {
			throw new MelException((short) 417, "Error transforming image to BitEncoded byte array - " + ex.getMessage(), ex);
		}
	}
	
	@Override
	public void writeErrorMessage(final String message, final Exception ex) {
		// Reports the message as error 380 through the error log; the caller continues, since
		// nothing is thrown.
		if (this.platform) {
			new StringBuilder().append("write ErrorMessage(").append(message).append(")");
			throw null;
		}
		final Integer muid = new Integer(this.helper.getMuid());
		final MelException ex2 = new MelException((short) 380, message, ex, (byte) 2, muid);
		this.errorHandler.handleException(ex2);
	}
	
	@Override
	public byte[] toPcx(final byte[] array) {
		try {
			// Same pipeline as toBitEncoded, ending in the PCX encoder instead.
			final byte[] decodeImage = this.services.getImageConverter().decodeToRgb(array);
			final int[] imageDimensions = this.services.getImageConverter().getImageSize(array);
			return ImageEncoder.encodePcx(decodeImage, imageDimensions[0], imageDimensions[1]);
		}
		catch (Exception ex) {
			throw new MelException((short) 417, "Error transforming image to PCX - " + ex.getMessage(), ex);
		}
	}
	
	@Override
	public byte[] imageMergeSignatures(final byte[] array, final byte[] array2, final int n, final int n2, final String s) {
		// Merges two signature images side by side into one picture of exact width n. Each image
		// is cropped, scaled down to the max height n2, and scaled further if together they are
		// too wide. The left one is then placed at the left margin and the right one at the right
		// margin, both bottom-aligned on white.
		double n3 = 0.0;
		double n4 = 0.0;
		double n5 = 0.0;
		double n6 = 0.0;
		try {
			if (n <= 0) {
				throw new Exception("TargetWidth must be > 0.");
			}
			if (n2 <= 0) {
				throw new Exception("MaxHeight must be > 0.");
			}
			// One of the two images may be empty, but not both; the target format must map to a
			// known type.
			if (DataUtils.isEmptyBytes(array) && DataUtils.isEmptyBytes(array2)) {
				throw new Exception("Both provided signature images are empty or null.");
			}
			final byte typeByExtension = ImageInfoParser.getTypeByExtension(s);
			if (typeByExtension == -1) {
				throw new Exception("The provided target format (" + s + ") is not valid.");
			}
			boolean b = false;
			ImageCropper imageCropper = null;
			// An image that fails to parse, or has no content after cropping, counts as absent
			// from here on.
			if (!DataUtils.isEmptyBytes(array)) {
				final ImageInfo imageInfo = ImageInfoParser.getImageInfo(array);
				if (imageInfo != null) {
					final byte[] decodeImage = this.services.getImageConverter().decodeToRgb(array);
					(imageCropper = new ImageCropper(imageInfo, decodeImage)).crop();
					b = imageCropper.hasContent();
				}
			}
			boolean b2 = false;
			ImageCropper imageCropper2 = null;
			if (!DataUtils.isEmptyBytes(array2)) {
				final ImageInfo imageInfo2 = ImageInfoParser.getImageInfo(array2);
				if (imageInfo2 != null) {
					final byte[] decodeImage2 = this.services.getImageConverter().decodeToRgb(array2);
					(imageCropper2 = new ImageCropper(imageInfo2, decodeImage2)).crop();
					b2 = imageCropper2.hasContent();
				}
			}
			// At least one signature must have content after cropping, or the merge is aborted.
			if (!b && !b2) {
				throw new Exception("None of the provided signature images contains a valid signature.");
			}
			if (b) {
				n3 = imageCropper.getWidth();
				n4 = imageCropper.getHeight();
			}
			if (b2) {
				n5 = imageCropper2.getWidth();
				n6 = imageCropper2.getHeight();
			}
			boolean b3 = false;
			boolean b4 = false;
			// The int n2 divided by the double height gives a double factor, so a 300x200 image
			// with n2=150 scales by 0.75 to 225x150.
			if (n4 > n2) {
				final double n7 = n2 / n4;
				n3 *= n7;
				n4 *= n7;
				b3 = true;
			}
			if (n6 > n2) {
				final double n8 = n2 / n6;
				n5 *= n8;
				n6 *= n8;
				b4 = true;
			}
			// 5% margin on each side; the usable width is reduced by twice the doubled margin
			final int n9 = (int)(n * 0.05);
			// n10 is always at least 2*n9 below n - 2*n9. Once the pair fits n10, a white gap of
			// at least 2*n9 remains between the left and right images.
			final int n10 = n - 4 * n9;
			double n11 = n10;
			// A single signature may take only 70% of the usable width; with n=400 that is 320*0.7
			// = 224.
			if (!(b && b2)) {
				n11 *= 0.7;
			}
			// n15 and n16 both reduce to n11/(n3+n5), so both images shrink by one factor and
			// their widths sum to n11. Example: n=400, n9=20, n11=320, widths 300 and 200 give
			// factor 0.64, so 192x64 and 128x64 from heights of 100.
			if (n3 + n5 > n11) {
				final double n12 = n11;
				// When only one image is present its share is 1 or 0, and the flag checks below
				// keep the absent side from dividing by its zero width.
				final double n13 = n3 / (n3 + n5);
				final double n14 = 1.0 - n13;
				if (b) {
					final double n15 = n13 * n12 / n3;
					n3 *= n15;
					n4 *= n15;
					b3 = true;
				}
				if (b2) {
					final double n16 = n14 * n12 / n5;
					n5 *= n16;
					n6 *= n16;
					b4 = true;
				}
			}
			// Sizes are truncated to whole pixels; a side that rounds down to zero makes the
			// scaling below fail.
			final int n17 = (int)n3;
			final int n18 = (int)n4;
			final int n19 = (int)n5;
			final int n20 = (int)n6;
			byte[] scaleImage = null;
			if (b) {
				// Unscaled images use the cropped pixels directly; scaled ones go through the
				// converter with their cropped size as the source size.
				if (b3) {
					if (n17 > 0 && n18 > 0) {
						scaleImage = this.services.getImageConverter().scaleRgbImage(imageCropper.getPixels(), imageCropper.getWidth(), imageCropper.getHeight(), n17, n18);
					}
					else {
						throw new Exception("Cannot scale signatures as targetWidth, targetHeight values are too small for further processing.");
					}
				}
				else {
					scaleImage = imageCropper.getPixels();
				}
			}
			byte[] scaleImage2 = null;
			if (b2) {
				if (b4) {
					if (n19 > 0 && n20 > 0) {
						scaleImage2 = this.services.getImageConverter().scaleRgbImage(imageCropper2.getPixels(), imageCropper2.getWidth(), imageCropper2.getHeight(), n19, n20);
					}
					else {
						throw new Exception("Cannot scale signatures as targetWidth, targetHeight values are too small for further processing.");
					}
				}
				else {
					scaleImage2 = imageCropper2.getPixels();
				}
			}
			// The output is as tall as the taller image; the shorter one is padded with white
			// above it.
			int n25;
			if (n18 > n20) {
				n25 = n18;
			}
			else {
				n25 = n20;
			}
			// RGB buffer with 3 bytes per pixel, written row by row through the index n28.
			final byte[] array3 = new byte[n * n25 * 3];
			// Top offsets that bottom-align each image: with heights 64 and 50 in a 64-row output,
			// the right image starts at row 14.
			final int n26 = n25 - n18;
			final int n27 = n25 - n20;
			final byte[] array4 = { (byte)255, (byte)255, (byte)255 };
			int n28 = 0;
			int n29 = 0;
			int n30 = 0;
			for (int j = 0; j < n25; ++j) {
				for (int k = 0; k < n; ++k) {
					// The outer n9 columns on both sides are always white.
					if (k < n9 || k >= n - n9) {
						System.arraycopy(array4, 0, array3, n28, 3);
					}
					else if (k >= n17 + n9 || j > n18 + n26 || j < n26) {
						if (k < n - n19 - n9 || j > n20 + n27 || j < n27) {
							System.arraycopy(array4, 0, array3, n28, 3);
						}
						else if (scaleImage2 != null) {
							// Pixels of each image are consumed in order through their own index.
							// This works because each image fills a contiguous block that is
							// visited row by row.
							System.arraycopy(scaleImage2, n30, array3, n28, 3);
							n30 += 3;
						}
					}
					else if (scaleImage != null) {
						System.arraycopy(scaleImage, n29, array3, n28, 3);
						n29 += 3;
					}
					n28 += 3;
				}
			}
			// The merged RGB pixels are encoded in the format chosen by the extension argument;
			// any failure is rethrown as error 420.
			return this.services.getImageConverter().encodeRgbImage(array3, n, n25, typeByExtension);
		}
		catch (Exception ex) {
			throw new MelException((short) 420, "Failure in imageMergeSignatures(): " + ex.getMessage(), ex);
		}
	}
	
	@Override
	public byte[] resizeImage(final byte[] array, final int n, final int n2, final boolean b) {
		try {
			// Delegates scaling to the converter's fitImageToScreen; failures become error 421
			// with the cause.
			return this.services.getImageConverter().fitImageToScreen(array, n, n2, b);
		}
		catch (Exception ex) {
			throw new MelException((short) 421, "Error resizing image - " + ex.getMessage(), ex);
		}
	}
	
	private int getMaxBufferSize(final short protocolType, final short accessMode) {
		// The access mode does not affect the result. Protocols 0..8 get 5242880 bytes (5 MiB),
		// protocol 11 gets 2097152 bytes (2 MiB), and all others are unbounded at
		// Integer.MAX_VALUE.
		switch (protocolType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8: {
				return 5242880;
			}
			case 11: {
				return 2097152;
			}
			default: {
				return Integer.MAX_VALUE;
			}
		}
	}
	
	@Override
	protected String getBuildVersion() {
		return "2.6.128";
	}
	
	public abstract Question getFileManager();
	
	public abstract DataAccessManager getOptions();
	
	@Override
	protected String getAppName() {
		// Returns the app name held by the option store.
		return this.context.getOptionStore().getAppName();
	}
	
	@Override
	public boolean isVariableDefined(final long pid, final String variable) {
		// The variable name is lowercased before lookup; getStoredValue does the same.
		return this.helper.hasVariable(pid, variable.toLowerCase());
	}
	
	@Override
	public int available(final short connectionId) {
		if (this.platform) {
			new StringBuilder().append("available(").append(connectionId).append(")");
			throw null;
		}
		try {
			final TransportDriver handler = this.services.getTransportDriver();
			if (handler != null) {
				// Returns the driver's readStatus, or -1 when the platform has no driver; driver
				// failures become error 387.
				return handler.readStatus(connectionId);
			}
			return -1;
		}
		catch (Exception ex) {
			throw new MelException((short) 387, ex.getMessage(), ex, (byte) 2, new Integer(this.helper.getMuid()));
		}
	}
	
	@Override
	public String getPlatformType() {
		// The platform type is the config's priority value rendered as text.
		return "" + this.settings.getPriority();
	}
	
	@Override
	public boolean isSuspended() {
		// Returns helper.isAvailable as the suspended state.
		return this.helper.isAvailable();
	}
	
	@Override
	protected void setMdBackupPath(final String destination) {
		try {
			// A blank destination is rejected. Unlike setTsBackupPath, the failure keeps its cause
			// in error 433.
			if (StringUtil.isBlank(destination)) {
				throw new Exception("The provided destination is not a valid file path.");
			}
			this.context.setMdBackupPath(destination);
		}
		catch (Exception ex) {
			final Integer muid = new Integer(this.helper.getMuid());
			throw new MelException((short) 433, "Error on setting backup flag for destination (" + destination + ")", ex, (byte) 2, muid);
		}
	}
	
	@Override
	protected String getVersionString() {
		// Looks up "Version" among the startup hooks and falls back to the built-in string when
		// none is set.
		return this.context.getStartupHooks().lookupValue("Version", "2.6.128 20240109-0124 2.6");
	}
	
	@Override
	public boolean isNetworkConnected() {
		final StorageSettings cache = this.services.getNetworkInfo();
		// A platform whose network info is absent, or does not report isReadOnly, gets error 380
		// reported and the answer true.
		if (cache != null && cache.isReadOnly()) {
			return cache.isConnected();
		}
		final MelException ex = new MelException((short) 380, "The MEL function isNetworkConnected is not supported by platform " + this.getPlatformType(), (byte) 2);
		this.errorHandler.handleException(ex);
		return true;
	}
	
	@Override
	public Hashtable discover(final String url) {
		if (this.platform) {
			new StringBuilder().append("discover(").append(url).append(")");
			throw null;
		}
		try {
			final TransportDriver handler = this.services.getTransportDriver();
			if (handler != null) {
				// An unsupported scheme throws inside this try and is rethrown as error 386 with
				// the url, just like a driver failure.
				final short protocolType = this.getProtocolType(url);
				return handler.sendRequest(protocolType, this.resolveUrl(protocolType, url), this.appSettings.getTransferProperties());
			}
			return null;
		}
		catch (Exception ex) {
			final Integer muid = new Integer(this.helper.getMuid());
			throw new MelException((short) 386, url, ex, (byte) 2, muid);
		}
	}
	
	public short getProtocolType(final String url) throws MelException {
		// The scheme is matched on the lowercased url, so "HTTPS:" also gives 1. "crash" is tested
		// without a colon, so any url starting with those letters maps to 12. Codes 11 and 12 are
		// not tested in numeric order. A null url throws NullPointerException.
		final String lowerCase = url.toLowerCase();
		if (lowerCase.startsWith("https:")) {
			return 1;
		}
		if (lowerCase.startsWith("http:")) {
			return 0;
		}
		if (lowerCase.startsWith("btspp:")) {
			return 2;
		}
		if (lowerCase.startsWith("socket:")) {
			return 3;
		}
		if (lowerCase.startsWith("datagram:")) {
			return 4;
		}
		if (lowerCase.startsWith("gps:")) {
			return 5;
		}
		if (lowerCase.startsWith("comm:")) {
			return 6;
		}
		if (lowerCase.startsWith("nokiacomm:")) {
			return 7;
		}
		if (lowerCase.startsWith("file:")) {
			return 8;
		}
		if (lowerCase.startsWith("exec:")) {
			return 9;
		}
		if (lowerCase.startsWith("lib:")) {
			return 10;
		}
		if (lowerCase.startsWith("crash")) {
			return 12;
		}
		if (lowerCase.startsWith("mmf:")) {
			return 11;
		}
		if (lowerCase.startsWith("event:")) {
			return 13;
		}
		// Any url with no listed scheme is rejected with error 384.
		throw new MelException((short) 384, "The provided protocol for URL: " + url + " is not supported by any Fieldbase Client", (byte) 2, new Integer(this.helper.getMuid()));
	}
	
	@Override
	protected void setTsBackupPath(final String destination) {
		try {
			// Same check as setMdBackupPath, but the error 433 thrown here keeps only the cause's
			// message in its text.
			if (StringUtil.isBlank(destination)) {
				throw new Exception("The provided destination is not a valid file path.");
			}
			this.context.setTsBackupPath(destination);
		}
		catch (Exception ex) {
			final Integer muid = new Integer(this.helper.getMuid());
			throw new MelException((short) 433, "Error on setting backup flag for destination " + destination + "(" + ex.getMessage() + ")", (byte) 2, muid);
		}
	}
	
	@Override
	public Byte getDefaultLogLevel() {
		// The maximum log level from the app settings is boxed and returned as the default.
		return new Byte(this.appSettings.getLogLevelMax());
	}
	
	@Override
	public void setVariableValue(final short index, final Object value) {
		final Short key = new Short(index);
		final Hashtable scope = this.currentScope();
		// A ValueNode replaces the stored entry, and is marked dirty only when it overwrites an
		// existing key. A raw value updates the existing node in place through resolve. A raw
		// value for a new key becomes a fresh dirty node of type 0.
		if (value != null && value instanceof ValueNode) {
			if (scope.containsKey(key)) {
				((ValueNode)value).setDirty(true);
			}
			scope.put(key, value);
		}
		else if (scope.containsKey(key)) {
			// The stored entry is cast to ValueNode. Entries made by this method and
			// getOrCreateVariable always are, and resolve's checked exceptions are wrapped
			// unchecked.
			final ValueNode valueNode = (ValueNode)scope.get(key);
			try {
				valueNode.resolve(value, this, true);
			}
			catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		else {
			final ValueNode valueNode2 = new ValueNode(value, (byte)0, index);
			valueNode2.setDirty(true);
			scope.put(key, valueNode2);
		}
	}
	
	@Override
	protected Hashtable getRequestTable() {
		throw null;
	}
	
	@Override
	public Cipher getStreamBuffer() {
		if (this.platform) {
			// Returns the cipher passed in at construction.
			Objects.requireNonNull(this.ioBuffer);
		}
		return this.ioBuffer;
	}
	
	@Override
	public final Hashtable getStoredData(final String prefix) {
		// Returns the helper's findKeysWithPrefix result for the given prefix.
		return this.helper.findKeysWithPrefix(prefix);
	}
	
	@Override
	public Hashtable getRecordData(final long pid, final boolean all) {
		return this.helper.listVariableNames(pid, all);
	}
	
	@Override
	protected Object getCustomProperty(final short n, final String s) {
		try {
			// A failure is reported as error 423 and answered with null; setCustomProperty reports
			// error 414 and returns normally.
			return this.resourceStore.getProperty(n, s);
		}
		catch (Exception ex) {
			final int muid = this.helper.getMuid();
			this.errorHandler.handleException(new MelException((short) 423, "Exception occured upon getting custom property: " + n, ex, (byte) 2, new Integer(muid)));
			return null;
		}
	}
	
	@Override
	public Hashtable queryRecords(final long pid, final String group, final String filter, final String filter1, final String filter2, final String filter3, final int page, final int pageSize, final int resultType, final int orderBy, final int filter1Mode, final int filter2Mode, final int filter3Mode) {
		// Both query calls pass every argument straight to the helper; the second adds three
		// integer filters and their modes.
		return this.helper.selectEntriesSimple(pid, group, filter, filter1, filter2, filter3, page, pageSize, resultType, orderBy, filter1Mode, filter2Mode, filter3Mode);
	}
	
	@Override
	public String getDefaultEncoding() {
		return this.appSettings.getDefaultEncoding();
	}
	
	@Override
	public Hashtable queryRecordsFiltered(final long pid, final String group, final String filter, final String filter1, final String filter2, final String filter3, final int page, final int pageSize, final int resultType, final int orderBy, final int filter1Mode, final int filter2Mode, final int filter3Mode, final int filter4, final int filter5, final int filter6, final int filter4Mode, final int filter5Mode, final int filter6Mode) {
		return this.helper.selectEntries(pid, group, filter, filter1, filter2, filter3, page, pageSize, resultType, orderBy, filter1Mode, filter2Mode, filter3Mode, filter4, filter5, filter6, filter4Mode, filter5Mode, filter6Mode);
	}
	
	@Override
	public void setCustomProperty(final short n, final String s, final Object o) {
		try {
			this.resourceStore.setProperty(n, s, o);
		}
		catch (Exception ex) {
			final int muid = this.helper.getMuid();
			this.errorHandler.handleException(new MelException((short) 414, "Exception occured upon setting custom property: " + n, ex, (byte) 2, new Integer(muid)));
		}
	}
	
	@Override
	protected String getServerUrl() {
		return this.context.getOptionStore().getServerUrl();
	}
	
	@Override
	public void log(final String message, final Byte logLevel, Byte logDestination) {
		// The sequence value is taken before validation, so it is consumed even when nothing is
		// logged; formatTime and getLogFileName receive it below.
		final long nextSequence = this.settings.nextSequence();
		// An invalid level or destination is reported as error 491 and nothing is written.
		if (logLevel != null && !CustomizationManager.isMelLogLevelMax(logLevel)) {
			final MelException ex = new MelException((short) 491, "log() failed since the logLevel=" + logLevel + " is not a valid value.", (byte) 2);
			this.errorHandler.handleException(ex);
			return;
		}
		if (logDestination != null && !CustomizationManager.isMelLogDestination(logDestination)) {
			final MelException ex2 = new MelException((short) 491, "log() failed since the logDestination=" + logDestination + " is not a valid value.", (byte) 2);
			this.errorHandler.handleException(ex2);
			return;
		}
		// A missing level defaults to 3. Level 0, or a maximum of 0, logs nothing. A level above
		// the maximum is dropped, so with a maximum of 2 a default-level message is skipped
		// silently.
		final byte maxLevel = (logLevel != null) ? logLevel : 3;
		final byte logLevelMax = this.appSettings.getLogLevelMax();
		if (maxLevel == 0 || logLevelMax == 0) {
			return;
		}
		if (maxLevel > logLevelMax) {
			return;
		}
		if (logDestination == null) {
			logDestination = this.appSettings.getDefaultLogDestination();
		}
		// The platform must have a file logger, and the destination must be one the logger lists;
		// otherwise error 491 is reported and nothing is written.
		final FileTransfer fileTransfer = this.context.getPlatform().getFileLogger();
		if (fileTransfer == null) {
			final MelException ex3 = new MelException((short) 491, "log() is not supported on platform type=" + this.settings.getPriority(), (byte) 2);
			this.errorHandler.handleException(ex3);
			return;
		}
		final byte[] snapshot = fileTransfer.getLogDestinations();
		boolean supported = false;
		if (snapshot != null) {
			for (int i = 0; i < snapshot.length; ++i) {
				if (logDestination == snapshot[i]) {
					supported = true;
					break;
				}
			}
		}
		if (!supported) {
			final MelException ex4 = new MelException((short) 491, "log() is not supported for logDestination=" + logDestination + " on platform type=" + this.settings.getPriority(), (byte) 2);
			this.errorHandler.handleException(ex4);
			return;
		}
		try {
			// Each entry is formatted as "time [LEVEL]" plus a tab and the message; the level name
			// is read from LEVEL_NAMES at the level's index.
			final StringBuffer sb = new StringBuffer();
			final String formatTime = fileTransfer.formatTime(nextSequence);
			sb.append(formatTime);
			sb.append(" [");
			sb.append(LogLevels.LEVEL_NAMES[maxLevel]);
			sb.append("]");
			sb.append("\t");
			sb.append(message);
			String formatSize = null;
			// Only destination 1 gets a trailing newline and a named log file; other destinations
			// pass a null file name.
			if (logDestination == 1) {
				sb.append("\n");
				// The limit is set in megabytes, so a setting of 5 gives 5242880 bytes.
				final long maxFileSize = this.appSettings.getLogFilesizeMax() * 1024L * 1024L;
				formatSize = fileTransfer.getLogFileName(nextSequence);
				try {
					final long parseId = fileTransfer.getLogFileSize(formatSize);
					if (parseId > maxFileSize) {
						throw new Exception("The current log file size of " + parseId + " bytes exceeds the predefined log file size limit of " + maxFileSize + "bytes.");
					}
				}
				catch (Exception ex5) {
					final MelException ex6 = new MelException((short) 491, "log() failed (" + ex5.getMessage() + ")", (byte) 2);
					this.errorHandler.handleException(ex6);
				}
			}
			fileTransfer.writeLog(logDestination, sb.toString(), formatSize);
		}
		catch (Exception ex7) {
			final MelException ex8 = new MelException((short) 491, "log() failed (" + ex7.getMessage() + ")", (byte) 2);
			this.errorHandler.handleException(ex8);
		}
	}

	/**
	 * prepareConfig runs before super(), since instance fields cannot be used yet at that point.
	 * Platform start() is called last, once every field is assigned.
	 */
	private MelRuntimeBase(final ManagerFactory factory, final MelDataAccessManager helper, final Cipher ioBuffer) {
		super(false, prepareConfig(factory));
		this.settings = factory.getConfig();
		this.settings.getClient();
		this.platform = false;
		this.context = factory;
		this.connections = factory.getConnectionSlots();
		this.appSettings = factory.getOptionStore();
		this.resourceStore = factory.getCustomizationManager();
		this.resourceProvider = factory.getResourceProvider();
		this.services = factory.getPlatform();
		// Must follow the services assignment, since the record store comes from the platform.
		this.mediaService = this.services.getRecordStore();
		this.errorHandler = factory.getErrorLog();
		this.helper = helper;
		this.ioBuffer = ioBuffer;
		this.logSink = factory.getCache();
		factory.getPlatform().start();
	}

	// Touches the client config before the superclass is built and hands it the timing flag
	private static boolean prepareConfig(final ManagerFactory factory) {
		factory.getConfig().getClient();
		return factory.getConfig().isTimed();
	}

	@Override
	public long getSystemIdentifier() {
		// High and low identifiers are joined into one long: high=1 and low=2 give 4294967298.
		return (long)this.appSettings.getIdentifierHigh() << 32 | (long)this.appSettings.getIdentifierLow();
	}
	
	@Override
	public void fireEvent(final int n, final byte b, final String s, final String[] array, final Hashtable hashtable) {
		final QuizListener locator = this.services.getQuizListener();
		if (locator != null) {
			// Passes the innermost scope table, or null when none is pushed; unlike currentScope,
			// it does not fall back to the cache map.
			final Hashtable hashtable2 = this.hashtableStack.isEmpty() ? null : ((Hashtable)this.hashtableStack.peek());
			locator.onItemCreated(this.context, this.helper, this.getFileManager(), s, array, hashtable, b, n, hashtable2, this.getOptions());
		}
	}
	
	public MelRuntimeBase(final ManagerFactory factory, final Cipher cipher, final Synevel synevel, final boolean b) {
		// Builds a fresh data access helper from the factory, the Synevel and the flag, then
		// continues in the private constructor.
		this(factory, new MelDataAccessManager(factory, synevel, b), cipher);
	}
	
	@Override
	public Object getStoredValue(final long muid, final String name) {
		// Lowercases the name before asking the helper, as isVariableDefined does.
		return this.helper.getVariable(muid, name.toLowerCase());
	}
	
	@Override
	public void setDisplayState(final int n) {
		final QuizListener locator = this.services.getQuizListener();
		if (locator != null) {
			locator.onIndexChanged(n);
		}
	}
	
	@Override
	public void clearStack() {
		if (this.platform) {
			throw null;
		}
		// Clears every global variable through the global accessor; local variables and the scope
		// stack are not touched.
		this.helper.getGlobalAccessor().clearAll();
	}
	
	@Override
	public short findEncryptionPasswordIndex(final String password) {
		// Derives the key once and compares it byte for byte with slots 0..2. The first match
		// wins, and -1 means no slot holds it.
		final byte[] derivedKey = this.context.deriveKey(password);
		for (short slot = 0; slot < 3; ++slot) {
			if (DataUtils.bytesEqual(this.context.getKey(slot), derivedKey)) {
				return slot;
			}
		}
		return -1;
	}
	
	@Override
	public void setDisplayItem(final int n, final Object o) {
		final QuizListener locator = this.services.getQuizListener();
		if (locator != null) {
			locator.onValueChanged(n, o);
		}
	}
	
	@Override
	protected void setGlobalFlag(final boolean b) {
		this.helper.getGlobalAccessor().resetVariables(b);
	}
	
	@Override
	public void setEncryptionPassword(final String password, final short slot) {
		// Slot -1 stores the password in the first slot whose key is null or empty, for example
		// slot 1 when only slot 0 is set. If all three are set it throws. Any other slot is
		// overwritten unconditionally.
		if (slot == -1) {
			int stored = 0;
			for (int i = 0; i < 3; ++i) {
				final byte[] key = this.context.getKey(i);
				if (key == null || key.length == 0) {
					this.context.setKey(i, password);
					stored = 1;
					break;
				}
			}
			if (stored == 0) {
				throw new RuntimeException("All encryption passwords have been already set. Your MEL call of setEncryptionPassword() was ignored");
			}
		}
		else {
			this.context.setKey(slot, password);
		}
	}
	
	@Override
	public void setLogPrefix(final String s) {
		// Forwards the prefix to logSink.collectNamed.
		this.logSink.collectNamed(s);
	}
	
	@Override
	public void popScope() {
		if (this.platform) {
			throw null;
		}
		// Clears every local variable through the local accessor; the scope stack is left as is.
		this.helper.getLocalAccessor().clearAll();
	}
	
	@Override
	public Hashtable getResponseHeaders() {
		if (this.services.getGpsModule() != null) {
			// Uses the GPS module's collect, not stopAndCollect as getCookies does; without a
			// module the caller gets an empty table.
			return this.services.getGpsModule().collect();
		}
		return new Hashtable();
	}
	
	@Override
	public short connect(final String url, final String accessMode, final Hashtable params) {
		if (this.platform) {
			new StringBuilder().append("connect(").append(url).append(")");
			throw null;
		}
		short connectionId = -1;
		// A slot is allocated before the url or protocol is checked. The method returns -1 on
		// every failure and the slot id on success.
		final short slot = this.connections.allocate();
		if (slot < 0) {
			final Integer muid = new Integer(this.helper.getMuid());
			final MelException ex = new MelException((short) 381, "Connection limit reached for your platform, please close or wipe other connection before opening an new one. " + url + "/" + accessMode + "/4", (byte) 2, muid);
			this.errorHandler.handleException(ex);
			return connectionId;
		}
		final TransportDriver handler = this.services.getTransportDriver();
		if (handler != null) {
			try {
				// A blank url returns -1 without any report.
				if (StringUtil.isBlank(url)) {
					return connectionId;
				}
				final short protocolType = this.getProtocolType(url);
				// The protocol must be one the driver lists as supported, or error 388 is
				// reported.
				if (!this.containsProtocol(handler.listDevices(), protocolType)) {
					final MelException ex2 = new MelException((short) 388, "The supplied protocol for the connect call to " + url + " uses an unsupported protocol by this client: ", (byte) 2, new Integer(this.helper.getMuid()));
					this.errorHandler.handleException(ex2);
					return connectionId;
				}
				if (params != null) {
					try {
						this.validateParams(protocolType, params);
					}
					catch (RuntimeException ex3) {
						final MelException ex4 = new MelException((short) 388, "The supplied params for the connect type contain invalid parameters: " + StringUtil.enumerationToString(params.keys()), ex3, (byte) 2, new Integer(this.helper.getMuid()));
						this.errorHandler.handleException(ex4);
						return connectionId;
					}
				}
				// Defaults of 15000 and 90000 apply to every protocol. Only HTTP and HTTPS may
				// override them through params, and the keys are removed from the caller's table,
				// so the driver never sees them.
				int connectTimeout = 15000;
				int readTimeout = 90000;
				if (params != null && (protocolType == 0 || protocolType == 1)) {
					final Object connectTimeoutValue = params.remove("connectTimeout");
					if (connectTimeoutValue != null) {
						// String values are parsed and Long values narrowed with intValue; other
						// types keep the default. A bad connect string keeps 15000, and a bad read
						// string resets to 90000.
						if (connectTimeoutValue instanceof String) {
							try {
								connectTimeout = Integer.valueOf((String)connectTimeoutValue);
							}
							catch (Exception ex6) {}
						}
						else if (connectTimeoutValue instanceof Long) {
							connectTimeout = ((Long)connectTimeoutValue).intValue();
						}
					}
					final Object readTimeoutValue = params.remove("readTimeout");
					if (readTimeoutValue != null) {
						if (readTimeoutValue instanceof String) {
							try {
								readTimeout = Integer.valueOf((String)readTimeoutValue);
							}
							catch (Exception ex7) {
								readTimeout = 90000;
							}
						}
						else if (readTimeoutValue instanceof Long) {
							readTimeout = ((Long)readTimeoutValue).intValue();
						}
					}
				}
				boolean readOnly = false;
				// File urls inside the deployment directory are read-only, so they may only be
				// opened in "file" mode (code 2); any other mode fails with error 382.
				if (protocolType == 8 && this.isLocalUrl(url)) {
					readOnly = true;
				}
				if (readOnly && this.parseAccessMode(accessMode) != 2) {
					throw new Exception("For the given url: " + url + " only read-only access is allowed.");
				}
				final int maxBufferSize = this.getMaxBufferSize(protocolType, this.parseAccessMode(accessMode));
				final String resolvedUrl = this.resolveUrl(protocolType, url);
				// Session tag of the form start time, slash, system identifier, handed to the
				// driver with the connection.
				final String string = this.appSettings.getStartTime() + "/" + this.getSystemIdentifier();
				handler.openConnection(protocolType, this.parseAccessMode(accessMode), resolvedUrl, slot, this.appSettings.getProxyRequest(), params, this.appSettings.getTransferProperties(), maxBufferSize, string, connectTimeout, readTimeout);
				// The setting keeps the resolved url, buffer limit and read-only flag; the read,
				// write and HTTP calls later look these up by slot id.
				this.connections.register(slot, new ProtocolSetting(resolvedUrl, maxBufferSize, readOnly));
				connectionId = slot;
				return connectionId;
			}
			catch (Exception ex5) {
				// Exceptions from any step, including an unknown scheme, are reported as error 382
				// with url and mode, and the method returns -1.
				this.errorHandler.handleException(new MelException((short) 382, url + "/" + accessMode, ex5, (byte) 2, new Integer(this.helper.getMuid())));
				return connectionId;
			}
		}
		return connectionId;
	}
	
	@Override
	protected void sendMessage(final String s, final Hashtable hashtable) {
		final AnalyticsTracker tracker = this.services.getTracker();
		if (tracker != null) {
			// Forwards a page name and its parameters to the tracker when present; sendWithTimeout
			// and recordValue do the same with their own tracker calls.
			tracker.trackPage(s, hashtable);
		}
	}
	
	@Override
	protected void setLocalFlag(final boolean b) {
		// Resets the local variables with the given flag; setGlobalFlag does the same for globals.
		this.helper.getLocalAccessor().resetVariables(b);
	}
	
	@Override
	public ValueNode getGlobalVariableValue(final String name) {
		// Reads through the global accessor and returns whatever node it yields.
		final ValueNode value = this.helper.getGlobalAccessor().getVariable(name);
		if (this.platform) {
			new StringBuilder().append("getGlobalVariableValue(varNameId=").append(name).append("): ").append(StringUtil.objectToString(value));
			throw null;
		}
		return value;
	}
	
	@Override
	protected void sendWithTimeout(final Hashtable params, final long id) {
		final AnalyticsTracker tracker = this.services.getTracker();
		if (tracker != null) {
			tracker.recordParams(params, id);
		}
	}
	
	@Override
	public void setHostName(final String s) {
		// Forwards the string to the factory's showScreen.
		this.context.showScreen(s);
	}
	
	@Override
	public void flushOutput() {
		if (this.platform) {
			throw null;
		}
		// Empties the cache map and the innermost scope table. The stack depth is unchanged, so
		// exitScope calls still pair with earlier enterScope calls.
		this.helper.getCacheMap().clear();
		if (this.hashtableStack != null && !this.hashtableStack.isEmpty()) {
			final Object peek = this.hashtableStack.peek();
			if (peek != null) {
				((Hashtable)peek).clear();
			}
		}
	}
	
	@Override
	public ValueNode getGlobalVariableValueWithNamespace(final String name, final String namespace) {
		// Same "#" prefix as setGlobalVariableValueWithNamespace.
		final ValueNode value = this.helper.getNamespaceAccessor("#" + namespace).getVariable(name);
		if (this.platform) {
			new StringBuilder().append("getGlobalVariableValueWithNamespace(varNameId=").append(name).append("namespace=")
					.append(namespace).append("): ").append(StringUtil.objectToString(value));
			throw null;
		}
		return value;
	}
	
	@Override
	protected void exitLoop() {
		final AnalyticsTracker tracker = this.services.getTracker();
		if (tracker != null) {
			tracker.dispatch();
		}
	}
	
	@Override
	public boolean hasSessionEntry(final long n, final int n2, final long n3) {
		// False when the platform has no GPS module; otherwise the module's start result.
		return this.services.getGpsModule() != null && this.services.getGpsModule().start(n, n2, n3);
	}
}
