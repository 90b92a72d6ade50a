/*
 * Models a map screen question. Each answer is a marker whose position is read from its answer
 * text after variable replacement; for coordinate-type answers the reply is tried first. The
 * non-draggable pins can be joined into a fetched route. After answers load, initializeAnswers
 * calls onEnabledChanged, which parses the kind-34 answer's text into routeOptions and, when
 * routing is on and the network is connected, sends the collected route points to
 * DirectionsFetcher. Replies to coordinate answers are accepted only when they parse as two
 * numbers, and applyAnswerReply writes the new position back into the answer text, so later marker
 * reads see it.
 */
package routing;

import app.bus.EventBus;
import app.data.DataAccessManager;
import app.error.ProtocolException;
import app.events3.EventOptions;
import app.form3.FormAttributes;
import app.index.Sorter;
import app.model2.Color2;
import app.manager.ManagerFactory;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.quiz.model.QuizScore;
import app.reply.AnswerOptions;
import app.reply.NavigationAnswer;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;
import app.util.ColorUtils;
import app.util.StringUtil;
import app.util.TokenUtil;
import app.validation.AnswerValidator;
import directions.DirectionsFetcher;
import directions.GeoPoint;
import directions.Route2;
import field.AnswerGroupModel;
import formatter.FieldFormatter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RouteMapScreen extends AnswerGroupModel implements QuizScore {
	private final int pinLimit = 5;

	/**
	 * Starts at RouteOptions defaults from initState; loadRouteOptions parses into it and replaces
	 * it with fresh defaults when parsing throws.
	 */
	private RouteOptions routeOptions;
	/**
	 * Last fetched route, returned by getRoute and getPath; set to null when routing is off,
	 * offline or the options fail to parse, and left as it was when a fetch fails or fewer than
	 * two points exist.
	 */
	private Route2 route = null;

	public RouteMapScreen(
			int questionId,
			boolean writable,
			ManagerFactory mgrFactory,
			EventOptions eventOptions,
			AnswerOptions listOption,
			Question q,
			DataAccessManager dam,
			EventBus eventBus) {
		super(questionId, writable, mgrFactory, eventOptions, listOption, q,
				dam, eventBus);
		// routeOptions must exist before methods that read it, such as hasPath or getMapType, are
		// called.
		initState();
	}

	/**
	 * Fetches a route through the collected route points; failures are logged, not thrown, so the
	 * screen still works without a path.
	 */
	private void fetchRoute() {
		if (!routeOptions.isRouteEnabled() || !context.getPlatform().getNetworkInfo().isConnected()) {
			route = null;
			return;
		}
		GeoPoint[] points = collectRoutePoints();
		// A route needs a start and an end, so fewer than two points make no request.
		if (points.length >= 2) {
			try {
				route = new DirectionsFetcher(points, getTravelMode(), context)
						.fetch();
			} catch (Exception e) {
				// Error 279 carries the first and last point so the log shows which route failed.
				ProtocolException ex = new ProtocolException(
						(short) 279,
						"Could not fetch route for MapScreen: [start="
								+ points[0].toString() + ", end="
								+ points[points.length - 1].toString() + "]",
						e,
						(byte) 2);
				context.getErrorLog().handleException(ex);
			}
		}
	}

	/**
	 * Reads the kind-34 answer, whose text after variable replacement holds the ';'-separated
	 * route options, then fetches the route. The lookup and replacement sit outside the try, so
	 * that answer must exist.
	 */
	private void loadRouteOptions() {
		PreparedAnswer prepAnswer = answerLookup.findByKind((byte) 34);
		String question = StringUtil.replaceWithMap(replacementMap, prepAnswer.getAnswerText());

		try {
			routeOptions.parse(question);
			fetchRoute();
		} catch (Exception e) {
			// A parse error resets every option to its default and drops the route, so the map
			// shows no path.
			routeOptions = new RouteOptions();
			route = null;
		}
	}

	public static String extractCoordinateText(String prepAnswerText) throws IllegalArgumentException {
		if (!StringUtil.isBlank(prepAnswerText)) {
			String[] tokens = StringUtil.splitString(prepAnswerText, "\u00a4");
			if (tokens != null) {
				if (tokens.length == 1) {
					return tokens[0];
				} else if (tokens.length >= 2) {
					return tokens[1];
				}
			}
		}

		throw new IllegalArgumentException("Could not parse coordinates from answerText=" + prepAnswerText);
	}

	/**
	 * Chooses ':' only when splitSafely finds a colon and splits into at least one token,
	 * otherwise ','; for "48.1:11.5" that is ':'.
	 */
	public static String detectSeparator(String splittedAnswerText) {
		if (splitSafely(splittedAnswerText, ":").length > 0) {
			return ":";
		} else {
			return ",";
		}
	}

	/**
	 * Returns an empty array, never null, when the delimiter is absent or splitString gives null,
	 * so callers can test the length directly; null text throws NullPointerException.
	 */
	public static String[] splitSafely(String text, String delimiter) {
		String[] result = null;
		if (text.contains(delimiter)) {
			result = StringUtil.splitString(text, delimiter);
		}
		return result == null ? new String[0] : result;
	}

	public static double[] parseCoordinates(String prepAnswerText) throws IllegalArgumentException {
		String[] coordinates;
		if (!StringUtil.isBlank(prepAnswerText)) {
			if (StringUtil.countChar(prepAnswerText, '\u00a4') > 0) {
				/* we have an answerText for map pin type */
				String[] tokens = StringUtil.splitString(prepAnswerText, "\u00a4");
				// Text holding the separator must carry a coordinate part after it.
				if (tokens == null || tokens.length < 2) {
					throw new IllegalArgumentException("Invalid answerText for map pin answerText=" + prepAnswerText);
				}
				prepAnswerText = tokens[1];
			}

			String splittedAnswerText = extractCoordinateText(prepAnswerText);
			// The separator is detected on the whole remaining text, after the pin-type cut above.
			String separator = detectSeparator(prepAnswerText);
			coordinates = splitSafely(splittedAnswerText, separator);

			if (coordinates != null && coordinates.length == 2) {
					try {
						double latitude = Double.parseDouble(coordinates[0]);
						double longitude = Double.parseDouble(coordinates[1]);
						return new double[] { latitude, longitude };
					} catch (NumberFormatException nfExc) {
						throw new IllegalArgumentException(nfExc);
					}
				}

		}

		// Blank text, or coordinates not split into exactly two parts, end here.
		throw new IllegalArgumentException();
	}

	/**
	 * Tries the reply text first for coordinate-type answers, then the answer text after variable
	 * replacement; if neither parses, or ans is null, it returns {0.0, 0.0}, which
	 * isInvalidCoordinates treats as no position.
	 */
	public static double[] getPinCoordinates(PreparedAnswer ans, Hashtable varTable) {
		double[] pinCoordinates = new double[] { 0.0, 0.0 };

		if (ans != null) {
			if (FieldFormatter.isCoordinateType(ans.getExtFlags())) {
				try {
					pinCoordinates = parseCoordinates(ans.getReplyText());
					return pinCoordinates;
				} catch (IllegalArgumentException iaExc) {
				}
			}

			// Reached for non-coordinate answers and for coordinate answers whose reply did not
			// parse.
			try {
				String replaceValue = StringUtil.replaceWithMap(varTable, ans.getAnswerText());
				pinCoordinates = parseCoordinates(replaceValue);
				return pinCoordinates;
			} catch (IllegalArgumentException iaExc) {
			}
		}

		return pinCoordinates;
	}

	/**
	 * Each of these two getters parses the pin again; nothing is cached between them.
	 */
	public static double getPinLatitude(PreparedAnswer ans, Hashtable varTable) {
		return getPinCoordinates(ans, varTable)[0];
	}

	public static double getPinLongitude(PreparedAnswer ans, Hashtable varTable) {
		return getPinCoordinates(ans, varTable)[1];
	}

	/**
	 * (0, 0) counts as unset because it is the fallback getPinCoordinates returns when parsing
	 * fails.
	 */
	public static boolean isInvalidCoordinates(double[] coordinates) {
		return coordinates == null || coordinates.length != 2
				|| (coordinates[0] == 0.0 && coordinates[1] == 0.0);
	}

	@Override
	public double getMarkerLatitude(int index) {
		return getPinLatitude(answerLookup.getSecondaryAt(index), replacementMap);
	}

	/**
	 * Returns at most the first selected reply followed by every coordinate-type answer, so each
	 * pin's current position is included in the reply list.
	 */
	@Override
	public PreparedReply[] getReplyArray() {
		Vector replies = new Vector();
		PreparedReply[] allExistingReplies = selectedAnswers();
		int replyCount = allExistingReplies.length;
		if (replyCount != 0) {
			replies.add(allExistingReplies[0]);
		}

		/* add all map pins (map screen) */
		PreparedAnswer[] mapPins = answerLookup.getAllEntries();
		for (PreparedAnswer mapPin : mapPins) {
			if (FieldFormatter.isCoordinateType(mapPin.getExtFlags())) {
				replies.addElement(mapPin);
			}
		}

		return PreparedReply.toArray(replies);
	}

	/**
	 * The flag is not used: each call reparses the route options and refetches the route, then
	 * selects the kind-34 answer when nothing is selected yet.
	 */
	@Override
	public void onEnabledChanged(boolean choicesEnabled) {
		loadRouteOptions();
		if (selection == null) {
			/* create a NavAnswer with answer 34 as default */
			PreparedAnswer answer = answerLookup.findByKind((byte) 34);
			selection = new NavigationAnswer(answer, false);
		}
	}

	/**
	 * Splits answers with classifyAnswersWithKeys on kind 34. With routing on, coordinate answers
	 * whose replaced text isSkipped accepts are dropped from group 1 and logged as error 279,
	 * since a draggable pin may not be a route point; the rest of group 1 is then sorted.
	 */
	@Override
	public PreparedAnswer[][] getGroupAnswers(Enumeration reps) {
		PreparedAnswer[][] classifiedAnswers = classifyAnswersWithKeys(
				reps,
				new short[] { 34 });

		if (hasPath()) {
			PreparedAnswer[] selectedAnswers = classifiedAnswers[1];
			Vector usedAnswers = new Vector();

			for (int i = 0; i < selectedAnswers.length; i++) {
				PreparedAnswer answer = selectedAnswers[i];

				if (FieldFormatter.isCoordinateType(answer.getExtFlags())) {
					String replaceValue = StringUtil.replaceWithMap(
							replacementMap,
							answer.getAnswerText());
					if (AnswerValidator.isSkipped(replaceValue)) {
						ProtocolException e = new ProtocolException(
								(short) 279,
								"Answers in the map screen defined as draggable pin may not be defined as part of a route. (" +
										"answerKey=" + (int) answer.getAnswerId() +
										" clientKey=" + answer.getClientKey() +
										" answerText=" + StringUtil.replaceWithMap(
										replacementMap,
												answer.getAnswerText()),
								(byte) 2);
						errorHandler.handleException(e);
						continue;
					}
				}
				usedAnswers.add(answer);
			}

			PreparedAnswer[] usedAnswersArray = PreparedAnswer.toAnswerArray(
					usedAnswers);
			Sorter.sortArray(usedAnswersArray);
			classifiedAnswers[1] = usedAnswersArray;
		}

		return classifiedAnswers;
	}

	/**
	 * Applies one reply to its answer. Coordinate replies unflag the current selection unless the
	 * answer is list-type, then either only select the pin after leaving or, for compact answers,
	 * are validated before saving. Other replies mark the key changed when an answer gains or
	 * loses its reply while tracking, update the selection and copy the reply into the answer.
	 */
	@Override
	public void processReply(PreparedReply reply) {
		PreparedAnswer answer = answerLookup.findByIdAndKey(
				reply.getAnswerId(),
				reply.getClientKey());
		if (FieldFormatter.isCoordinateType(answer.getExtFlags())) {
			if (selection != null) {
				PreparedAnswer preparedAnswer = selection.getPreparedAnswer();
				if (!FieldFormatter.isListType(answer.getExtFlags())) {
					preparedAnswer.setFlagged(false);
				}
			}
			// After leaving, a coordinate reply only moves the selection and is not saved.
			if (stateTracker.isPostLeave()) {
				selection = new NavigationAnswer(answer, false);
			} else if (answer.isCompact()) {
				// A compact coordinate reply is saved only if its text parses as coordinates;
				// otherwise its text is cleared. The answer's text takes the new position
				// (applyAnswerReply) and its reply the reply's text, which is sent.
				try {
					parseCoordinates(reply.getReplyText());
					super.processReply(reply);
					answer.copyFrom(reply);
				} catch (IllegalArgumentException iaExc) {
					reply.setReplyText(null);
				}
			}
		} else {
			boolean inFocusMode = stateTracker.isPostLeave();
			boolean verbose = stateTracker.isTracking();
			String key = reply.getKey();
			String replyText = reply.getReplyText();

			if (!StringUtil.isBlank(replyText)) {
				// Only a first reply counts as a change; replacing an existing reply does not mark
				// the key.
				if (!answer.hasReply() && verbose) {
					changeBuilder.markChanged(key);
				}

				if (selection != null && selection.getPreparedAnswer().getExtFlags() != 75) {
					deselectAnswer(selection.getPreparedAnswer(), true);
				}

				// Formatting runs before copyFrom, so the answer takes the reformatted reply.
				FieldFormatter.reapplyFormat(
						reply,
						answer.getAnswerText(),
						isKnownKey,
						answer.getExtFlags(),
						stateTracker.isLeaving());

				answer.copyFrom(reply);
				selection = new NavigationAnswer(answer, false);
			} else {
				// A blank reply clears the selection only when it is for the selected answer and
				// not after leaving; the answer still takes the blank reply.
				if (selection != null && StringUtil.equalsNullSafe(selection.getKey(), answer.getKey()) && !inFocusMode) {
					selection = null;
				}
				if (answer.hasReply() && verbose) {
					changeBuilder.markChanged(answer.getKey());
				}

				answer.copyFrom(reply);
			}
		}
	}

	public void refreshView() {
		setAllFlags(true, false);
	}

	@Override
	public boolean hasPath() {
		return routeOptions.isRouteEnabled();
	}

	@Override
	public String getMarkerTitle(int index) {
		return FormAttributes.lookupValueBeforeMark(0, answerLookup.getSecondaryAt(index), replacementMap);
	}

	@Override
	public short getAnswerKey(int index) {
		return answerLookup.getSecondaryAt(index).getAnswerId();
	}

	@Override
	public String getClientKey(int index) {
		return answerLookup.getSecondaryAt(index).getClientKey();
	}

	@Override
	public int getMarkerColor(int index) {
		String[] parts = TokenUtil.split(getRawAnswerText(index), "\u00a4");
		if (parts.length < 3) {
			return getStyle().getAccentColor();
		} else {
			return ColorUtils.parseColorOrDefault(parts[2],
						getStyle().getAccentColor());
		}
	}

	@Override
	public PreparedAnswer getCurrentAnswer() {
		return super.getCurrentAnswer();
	}

	@Override
	public void applyAnswerReply(PreparedAnswer answer, PreparedReply reply) {
		byte flags = answer.getExtFlags();
		if (!FieldFormatter.isListType(flags) &&
				!FieldFormatter.isCoordinateType(flags)) {
			FieldFormatter.applyDisplayValue(answer, false);
		} else if (FieldFormatter.isCoordinateType(flags) && reply != null) {
			try {
				parseCoordinates(reply.getReplyText());
				String[] tokens = StringUtil.splitString(
						answer.getAnswerText(),
						"\u00a4");
				if (tokens.length > 1) {
					answer.setAnswerText(answer.getAnswerText().replace(
							tokens[1],
							reply.getReplyText()));
				}
			} catch (IllegalArgumentException e) {
				// do nothing
			}
		}
	}

	/**
	 * The failing answer is removed rather than the error being rethrown.
	 */
	@Override
	public void handleAnswerError(short key, String answerText)
			throws Exception {
		removeAnswer(key, answerText);
	}

	/**
	 * The ACTIVE flag of the route options decides this.
	 */
	@Override
	public boolean isMyLocationShown() {
		return routeOptions.isActive();
	}

	@Override
	public double getMarkerLongitude(int index) {
		return getPinLongitude(answerLookup.getSecondaryAt(index), replacementMap);
	}

	@Override
	public boolean isScreenReady() {
		return super.isScreenReady();
	}

	@Override
	protected void loadAnswerDefs(AnswerRecord[] entries) {
		addAnswers(entries);
	}

	/**
	 * The options' second token, "STANDARD" by default.
	 */
	@Override
	public String getMapType() {
		return routeOptions.getMapType();
	}

	@Override
	public Route2 getRoute() {
		return this.route;
	}

	/**
	 * The map draws the fetched route as its path.
	 */
	@Override
	public Route2 getPath() {
		return getRoute();
	}

	/**
	 * Every answer is a marker.
	 */
	@Override
	public int getMarkerCount() {
		return getAnswerCount();
	}

	public boolean isSearchable() {
		return false;
	}

	public boolean isSortable() {
		return false;
	}

	public boolean showsMap() {
		return true;
	}

	@Override
	public boolean isMultiSelect() {
		return false;
	}

	public boolean hasHeader() {
		return false;
	}

	public void onReset() {
		/* IGNORE */
	}

	protected void initState() {
		routeOptions = new RouteOptions();
	}

	/** After loading: the route options answer is read and the route fetched. */
	@Override
	protected void initializeAnswers() {
		super.initializeAnswers();
		onEnabledChanged(isEnabled2());
	}

	/**
	 * Also passed to DirectionsFetcher; "driving" unless the options' fourth token says otherwise.
	 */
	@Override
	public String getTravelMode() {
		return routeOptions.getTravelMode();
	}

	/**
	 * A route point is a non-draggable pin whose replaced answer text AnswerValidator.isSkipped
	 * accepts; getGroupAnswers rejects draggable pins with such text.
	 */
	public boolean isRoutePoint(int index) {
		return !isMarkerDraggable(index) &&
				AnswerValidator.isSkipped(StringUtil.replaceWithMap(
						replacementMap,
						getRawAnswerText(index)));
	}

	/**
	 * Collects the coordinates of all answers that belong to the route.
	 */
	public GeoPoint[] collectRoutePoints() {
		// Points keep answer order; with routing off the result is empty.
		if (routeOptions.isRouteEnabled()) {
			int count = getAnswerCount();
			Vector points = new Vector();
			for (int index = 0; index < count; index++) {
				double latitude = getMarkerLatitude(index);
				double longitude = getMarkerLongitude(index);
				// A latitude or longitude of exactly 0.0 leaves the point out, which also drops
				// pins whose text did not parse.
				if (isRoutePoint(index) && latitude != 0.0 && longitude != 0.0) {
					points.add(new GeoPoint(latitude, longitude));
				}
			}
			int size = points.size();
			GeoPoint[] result = new GeoPoint[size];
			for (int i = 0; i < size; i++) {
				result[i] = (GeoPoint) points.get(i);
			}
			return result;
		}
		return new GeoPoint[0];
	}

	/**
	 * Returns ':' or ',' for the marker's coordinate text, and ',' when there is no answer; blank
	 * replaced answer text makes extractCoordinateText throw IllegalArgumentException, which is
	 * not caught here.
	 */
	@Override
	public String getCoordinateSeparator(int index) {
		String separator;
		PreparedAnswer prepAnswer = answerLookup.getSecondaryAt(index);
		if (prepAnswer != null) {
			String extractedAnswerText = extractCoordinateText(StringUtil.replaceWithMap(
					replacementMap, prepAnswer.getAnswerText()));
			separator = detectSeparator(extractedAnswerText);
		} else {
			separator = ",";
		}

		return separator;
	}

	/**
	 * Draggable means coordinate-type and enabled; such pins are never route points.
	 */
	@Override
	public boolean isMarkerDraggable(int index) {
		return FieldFormatter.isCoordinateType(
				getAnswerTypeAt(index)) &&
				isAnswerEnabled(index);
	}

	/**
	 * Coordinate-type entries become PreparedAnswer pins through createCoordinateReply; other
	 * entries use the superclass reply.
	 */
	@Override
	protected PreparedReply createReply(AnswerRecord entry) {
		PreparedReply activeReply = null;
		// An attribute type with bits above 0x7F set is masked to its low seven bits, so 0x85
		// becomes 0x05; 0x05 stays as it is.
		boolean ascii7bit = (entry.getAttributeType() & ~0x7F) == 0;
		byte type = ascii7bit ? entry.getAttributeType() :
				(byte) (entry.getAttributeType() & 0x7f);

		if (!FieldFormatter.isCoordinateType(type)) {
			activeReply = super.createReply(entry);
		} else if (FieldFormatter.isCoordinateType(type)) {
			activeReply = createCoordinateReply(entry);
		} else if (FieldFormatter.isCoordinateType(type)) {
			activeReply = createCoordinateReply(entry);
		}
		return activeReply;
	}

	// The map view's other reads: per marker its answer's label style, image, lock and event.

	public Color2 getMarkerStyle(int index) {
		return getLabelColor(index);
	}

	/** The picture the marker's answer carries, shown in its info window; null without one. */
	public Object getMarkerData(int index) {
		return getIcon(index);
	}

	/** A read-only answer's marker reports no new position. */
	public boolean isMarkerLocked(int index) {
		return answerLookup.getSecondaryAt(index).isLocked();
	}

	public byte getEventType(int index) {
		return getItemEventId(index);
	}

	/** A tap on a marker's info window is the result of the screen at this position. */
	public int getResultMode() {
		return getScreenKey();
	}

	/**
	 * A map pin answer. It starts without a reply: its coordinates are read from its answer text,
	 * which a moved pin's reply rewrites (applyAnswerReply).
	 */
	private PreparedReply createCoordinateReply(AnswerRecord entry) {
		return new PreparedAnswer(isKnownKey, entry, false);
	}
}
