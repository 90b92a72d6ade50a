/*
 * Validates the typed answers of a question that holds one chart, indexes them by their byte ids,
 * and answers a chart renderer's queries through QuizItemModel. getGroupAnswers drives the work:
 * it removes type-93 answers and calls validateAnswers. If validation passes, it builds tables
 * that map chart, data column, axis and limit-line ids to answer positions. If it fails, it
 * reports the message as a ProtocolException instead. Most query methods read these tables
 * together with the inherited answerLookup, so they expect a successful getGroupAnswers call
 * first. formatValue and formatDuration turn numbers into short strings, using decimal or binary
 * prefixes or day, hour, minute, second and millisecond units.
 */
package survey.chart;

import app.quiz.model.QuizItemModel;
import app.data.DataAccessManager;
import app.error.ProtocolException;
import app.bus.EventBus;
import app.events3.EventOptions;
import app.form3.FormAttributes;
import app.form4.ChoiceOption;
import app.index.Sorter;
import app.index.ValueComparator;
import app.manager.ManagerFactory;
import app.model2.Color2;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;
import app.util.DataUtils;
import app.util.StringUtil;

import field.AnswerGroupModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Chart question built from typed answers, keyed on getExtFlags: 86/87 chart, 88 to 93 data
 * columns, 94 y-axis, 95 x-axis, 96 values, 97 limit lines. getChartId carries the chart id,
 * getDataColumnId the data column id, getAxisId an axis's own id, and getXAxisId/getYAxisId the x/y-axis
 * ids an answer refers to.
 */
public class ChartQuestion extends AnswerGroupModel implements QuizItemModel {

	/**
	 * Indexed by the exponent that formatValue computes: index 0 adds no prefix and each step is
	 * one power of the base (1000 or 1024).
	 */
	static final String[] multiplePrefixes = {"", "k", "M", "G", "T", "P", "E", "Z", "Y"};
	/**
	 * Indexed by the negated exponent for magnitudes below 1. For example, exponent -1 selects
	 * index 1.
	 */
	static final String[] fractionPrefixes = {"", "m", "\u00b5", "n", "p", "f", "a", "z", "y"};

	/**
	 * Chart id to the answer positions of its data columns. Only columns that have value answers
	 * are included, as filled by indexDataColumns.
	 */
	protected Hashtable chartIndexes;
	/**
	 * Chart id to the answer positions of the limit lines drawn on that chart.
	 */
	protected Hashtable limitLineIndexes;
	/**
	 * Axis id to the answer position of the y-axis answer (type 94) or, in the next map, the
	 * x-axis answer (type 95).
	 */
	protected Hashtable yAxisIndexes;
	protected Hashtable xAxisIndexes;
	/**
	 * Data column id to the answer position of the x-axis it references; yAxisLookup does the same
	 * for y-axes.
	 */
	protected Hashtable xAxisLookup;
	protected Hashtable yAxisLookup;
	/**
	 * Per-category arrays built by categorizeAnswers; the index methods read them afterwards.
	 */
	private PreparedAnswer[] chartAnswers;
	private PreparedAnswer[] dataAnswers;
	private PreparedAnswer[] valueAnswers;
	private PreparedAnswer[] axisAnswers;
	private PreparedAnswer[] limitLineAnswers;

	/**
	 * Message from the most recent validateAnswers call. It is null or blank when the answers
	 * passed.
	 */
	protected String validationError = null;
	/**
	 * Indexed directly by chart id (0 to 127); each slot holds the chart answer's position, or -1
	 * when no chart has that id.
	 */
	protected int[] chartRowIndex;
	/**
	 * Indexed directly by data column id; each slot holds the data answer's position, or -1 when
	 * the column has no values.
	 */
	protected int[] dataColumnIndex;
	/**
	 * Data column id to the positions of its value answers, in the order the value comparator
	 * sorted them.
	 */
	protected Hashtable predefinedValueIndexes = new Hashtable();
	/**
	 * Data column id to a map from each value answer's text to its reply text.
	 */
	protected Hashtable predefinedTexts = new Hashtable();
	/**
	 * Chart id to its x-axis labels in first-seen order. The set keeps only one copy of each
	 * repeated label.
	 */
	protected Hashtable chartLabels = new Hashtable();
	/**
	 * Both maps are rebuilt by validateAnswers. chartDataTypes maps a chart id to the types of its
	 * data columns; chartAxisIds maps it to the set of y-axis ids those columns use.
	 */
	Hashtable chartDataTypes;
	Hashtable chartAxisIds;
	/**
	 * Range of the value answers' getMaxValue results; collectValues resets both bounds before it
	 * scans.
	 */
	protected double minimumValue = Double.MAX_VALUE;
	protected double maximumValue = Double.MIN_VALUE;

	public ChartQuestion(int student_id, boolean show_caption, ManagerFactory manager, EventOptions eventHandler, AnswerOptions imageHandler, Question qa, DataAccessManager reader, EventBus eventBus) {
		super(student_id, show_caption, manager, eventHandler, imageHandler, qa, reader, eventBus);
	}

	/**
	 * Scans the whole list, so a single pie (88) or donut (89) column anywhere changes the checks
	 * for every chart answer.
	 */
	private boolean hasPieOrDonut(PreparedAnswer[] answer_list) {
		for (int i = 0; i < answer_list.length; i++) {
			byte type = answer_list[i].getExtFlags();
			if (type == 88 || type == 89) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An id passes when it is present, not negative and not already in lookup. A null lookup skips
	 * the uniqueness test. For example, id 3 fails against {3} but passes against null.
	 */
	private boolean isValidId(Byte item, Set lookup) {
		if (item == null || item.byteValue() < 0) {
			return false;
		}
		return lookup == null || lookup.contains(item) == false;
	}

	/**
	 * Returns the first problem found as a message, or null when everything is consistent. The
	 * loop records used ids in the plain sets and defined ids in the sets ending in D. The later
	 * set differences then expose ids that are used but never defined.
	 */
	private String validateAnswers(PreparedAnswer[] answer_list) {
		Set ySet = new HashSet();
		Set ySetD = new HashSet();
		Set xSet = new HashSet();
		Set xSetD = new HashSet();
		Set dSet = new HashSet();
		Set dSetD = new HashSet();
		Set cSet = new HashSet();
		Set cSetD = new HashSet();
		Set cSetDL = new HashSet();
		chartDataTypes = new Hashtable();
		chartAxisIds = new Hashtable();
		for (int i = 0; i < answer_list.length; i++) {
			PreparedAnswer child = answer_list[i];
			byte type = child.getExtFlags();
			switch (type) {
				case 86:
				case 87:
					// Chart ids must be unique among chart answers. cSetD also counts the charts
					// for the single-chart rule after the loop.
					if (!isValidId(child.getChartId(), cSetD)) {
						return "ChartId must be set, not negative and unique for answer " + child.getClientKey();
					} else {
						cSetD.add(child.getChartId());
					}
					// When a pie or donut column exists, a chart answer needs no axis ids, and it
					// adds none to the used sets.
					boolean hasPie = hasPieOrDonut(answer_list);
					if (!hasPie && !isValidId(child.getYAxisId(), null)) {
						return "yAxisId must be set and not negative for answer " + child.getClientKey();
					} else if (!hasPie && !isValidId(child.getXAxisId(), null)) {
						return "xAxisId must be set and not negative for answer " + child.getClientKey();
					} else {
						if (!hasPie) {
							ySet.add(child.getYAxisId());
							xSet.add(child.getXAxisId());
						}
					}
					break;
				case 96:
					// Parsing a null text throws inside the try, so a missing value is reported
					// the same way as a non-numeric one.
					if (!isValidId(child.getDataColumnId(), null)) {
						return "DataColumnId must be defined and not negative for answer " + child.getClientKey();
					} else {
						String predefinedValue = child.getReplyText();
						try {
							Double.parseDouble(predefinedValue);
						} catch (Exception e) {
							return "PredefinedValue must be numeric for answer " + child.getClientKey();
						}
					}
					String btext = child.getAnswerText();
					try {
						Double.parseDouble(btext);
					} catch (Exception e) {
						return "Text must be numeric for answer " + child.getClientKey();
					}
					// Records the column as used by a value; the check after the loop requires it
					// to be defined by a data answer.
					dSet.add(child.getDataColumnId());
					break;
				case 88:
				case 89:
				case 90:
				case 91:
				case 92:
				case 93:
					// A data column needs a unique column id and a chart id. Its y-axis id is
					// optional, but for non-pie and non-donut types it must not be negative.
					if (!isValidId(child.getDataColumnId(), dSetD)) {
						return "DataColumnId must be defined, not negative and unique for answer " + child.getClientKey();
					} else if (!isValidId(child.getChartId(), null)) {
						return "ChartId must be set and not negative for answer " + child.getClientKey();
					} else if (type != 88 && type != 89 && child.getYAxisId() != null && child.getYAxisId().byteValue() < 0) {
						return "YAxisId must not be negative for answer " + child.getClientKey();
					} else {
						dSetD.add(child.getDataColumnId());
						cSet.add(child.getChartId());
						if (child.getYAxisId() != null && type != 88 && type != 89) {
							ySet.add(child.getYAxisId());
						}
						// Collects each chart's column types for the mixing rules checked after
						// the loop.
						if (!chartDataTypes.containsKey(child.getChartId())) {
							chartDataTypes.put(child.getChartId(), new ArrayList());
						}
						((ArrayList) chartDataTypes.get(child.getChartId())).add(new Byte(child.getExtFlags()));
						if (!chartAxisIds.containsKey(child.getChartId())) {
							chartAxisIds.put(child.getChartId(), new HashSet());
						}
						// Any non-null y-axis id counts toward the chart's limit of two y-axes,
						// whatever the column type.
						if (child.getYAxisId() != null) {
							((HashSet) chartAxisIds.get(child.getChartId())).add(child.getYAxisId());
						}
					}
					break;
				case 94:
				case 95:
					// Axis ids share one namespace across x and y axes. For example, a y-axis with
					// id 1 followed by an x-axis with id 1 is rejected.
					if (!isValidId(child.getAxisId(), ySetD) || xSetD.contains(child.getAxisId())) {
						return "AxisId must be set, positive and unique for answer " + child.getClientKey();
					}
					if (type == 94) {
						ySetD.add(child.getAxisId());
					}
					if (type == 95) {
						xSetD.add(child.getAxisId());
					}
					break;
				case 97:
					// The limit line's value lives in the reply text. Its chart id is recorded
					// both as used and as carrying limit lines.
					String linevalue = child.getReplyText();
					try {
						Double.parseDouble(linevalue);
					} catch (Exception e) {
						return "LimitLine value must be numeric for answer " + child.getClientKey();
					}
					cSetDL.add(child.getChartId());
					cSet.add(child.getChartId());
					break;
			}
		}
		// More than one chart answer is rejected, so every id that reaches the checks below
		// belongs to at most one chart.
		int size = cSetD.size();
		if (size > 1) {
			return "There are more than one charts defined in this question. Only one chart per question is possible";
		}
		// Whatever remains was referenced but never defined. For example, a data column that
		// points at chart 2 when only chart 1 exists yields "[2]".
		cSet.removeAll(cSetD);
		if (cSet.isEmpty() == false) {
			return "The following chart ids are getting used, but haven't been defined " + cSet.toString();
		}
		dSet.removeAll(dSetD);
		if (dSet.isEmpty() == false) {
			return "The following data columns ids are getting used, but haven't been defined " + dSet.toString();
		}
		xSet.removeAll(xSetD);
		if (xSet.isEmpty() == false) {
			return "The following x-axes ids are getting used, but haven't been defined " + xSet.toString();
		}
		ySet.removeAll(ySetD);
		if (ySet.isEmpty() == false) {
			return "The following y-axes ids are getting used, but haven't been defined " + ySet.toString();
		}
		// Counts the distinct y-axis ids per chart. For example, columns on axes 1, 1 and 2 give a
		// size of 2 and pass.
		Iterator entries = chartAxisIds.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry thisEntry = (Map.Entry) entries.next();
			if (((HashSet) thisEntry.getValue()).size() > 2) {
				return "Chart with " + "chartId=" + thisEntry.getKey() + " makes use of more than two y-axes. Charts can contain only one or two y-axes.";
			}
		}
		// A pie or donut column must be its chart's only column, and scatter columns may not be
		// combined with the listed other types.
		Enumeration dataTypes = chartDataTypes.elements();
		while (dataTypes.hasMoreElements()) {
			ArrayList types = (ArrayList) dataTypes.nextElement();
			if (types.contains(new Byte((byte) 88)) || types.contains(new Byte((byte) 89))) {
				if (types.contains(new Byte((byte) 92)) || types.contains(new Byte((byte) 90)) || types.contains(new Byte((byte) 93)) || types.contains(new Byte((byte) 91))) {
					return "Mixed charts cannot contain data columns of type 88 (PIE) nor 88 (DONUT)";
				}
				if (types.size() > 1) {
					return "Pie charts and Donut charts can only contain one data column";
				}
			}
			if (types.contains(new Byte((byte) 93))) {
				if (types.contains(new Byte((byte) 92)) || types.contains(new Byte((byte) 90)) || types.contains(new Byte((byte) 88)) || types.contains(new Byte((byte) 91))) {
					return "Mixed charts cannot contain data columns of type 93 (SCATTER)";
				}
			}
		}
		// if limitLines is defined we don't allow PIE / DONUT charts.
		Iterator cSetIt = cSetDL.iterator();
		// Because only one chart can be defined and every used chart id must be defined, scanning
		// every chart's types here covers the chart that carries the limit lines.
		while (cSetIt.hasNext()) {
			Byte thisId = (Byte) cSetIt.next();
			if (thisId != null) {
				Enumeration values = chartDataTypes.elements();
				while (values.hasMoreElements()) {
					ArrayList value = (ArrayList) values.nextElement();
					for (int x = 0; x < value.size(); x++) {
						byte thisValue = ((Byte) value.get(x)).byteValue();
						if (thisValue == 88 || thisValue == 89) {
							return "LimitLines cannot be defined for Pie and/or Donut charts";
						}
					}
				}
				if (chartAxisIds.get(thisId) != null && ((HashSet) chartAxisIds.get(thisId)).size() > 1) {
					return "LimitLines cannot be defined for charts that define more than one y-Axis.";
				}
			}
		}
		return null;
	}

	/**
	 * Splits the answers into five category arrays. It also fills two maps the later index steps
	 * need: indexes (answer to its position in answer_list) and data (data column id to data
	 * answer). Answers of any other type get a position but no category.
	 */
	private void categorizeAnswers(PreparedAnswer[] answer_list, Hashtable indexes, Hashtable data) {
		Vector chart_answers = new Vector();
		Vector data_answers = new Vector();
		Vector value_answers = new Vector();
		Vector axis_answers = new Vector();
		Vector limitLine_answers = new Vector();
		PreparedAnswer child;
		for (int i = 0; i < answer_list.length; i++) {
			child = answer_list[i];
			// Positions are taken before sorting, so every index table refers to the answer's
			// place in the list passed to getGroupAnswers.
			indexes.put(child, new Integer(i));
			if (isChartAnswer(child)) {
				chart_answers.add(child);
			} else if (isDataAnswer(child)) {
				data_answers.add(child);
			} else if (isValueAnswer(child)) {
				value_answers.add(child);
			} else if (isAxisAnswer(child)) {
				axis_answers.add(child);
			} else if (isLimitLineAnswer(child)) {
				limitLine_answers.add(child);
			}
		}
		this.chartAnswers = PreparedAnswer.toAnswerArray(chart_answers);
		// Data answers are put in Sorter's default order before they are mapped by column id;
		// validation has already made those ids unique.
		Sorter.sortVector(data_answers);
		this.dataAnswers = PreparedAnswer.toAnswerArray(data_answers);
		for (int i = 0; i < dataAnswers.length; i++) {
			PreparedAnswer answer = dataAnswers[i];
			Byte dataId = answer.getDataColumnId();
			if (dataId != null) {
				data.put(dataId, answer);
			}
		}
		// Orders value answers. The resulting order decides the point order in
		// predefinedValueIndexes and the label order in chartLabels.
		ValueComparator sorter = new ValueComparator() {
			@Override
			public int compare(Object o1, Object o2) {
				PreparedAnswer value1 = (PreparedAnswer) o1;
				PreparedAnswer value2 = (PreparedAnswer) o2;
				if (value1.getExtFlags() != 96) {
					return -1;
				} else if (value2.getExtFlags() != 96) {
					return 1;
				}
				if (value1.getExtFlags() == 94 && value2.getExtFlags() == 94) {
					return value1.getOrdinal().compareTo(value2.getOrdinal());
				} else if (!hasPieOrDonut(dataAnswers)) {
					// Without pie or donut charts the values are sorted by their numeric text.
					Double dblValue1 = new Double(Double.parseDouble(value1.getAnswerText()));
					// Compares the texts as numbers, not as strings. For example, "2.5" sorts
					// before "10".
					Double dblValue2 = new Double(Double.parseDouble(value2.getAnswerText()));
					if (dblValue1.doubleValue() != dblValue2.doubleValue()) {
						return (dblValue1.compareTo(dblValue2));
					} else {
						return 0;
					}
				} else {
					// The input is sorted on the position ordinal if there exists a piechart in the question.
					short position1 = value1.getPosition();
					short position2 = value2.getPosition();
					if (position1 != position2) {
						// Both positions are shorts, so their difference always fits in an int.
						return position1 - position2;
					} else {
						// Same position: compare client key and text, in an order
						// depending on whether the question is ordered.
						for (int j = 0; j < 2; j++) {
							String key1 = null, key2 = null;
							// For an ordered question, pass 0 compares client keys and pass 1
							// compares texts. An unordered question uses the reverse order.
							if (question.isOrdered() == (j == 0)) {
								key1 = value1.getClientKey();
								key2 = value2.getClientKey();
							} else {
								key1 = value1.getAnswerText();
								key2 = value2.getAnswerText();
							}
							int cmp = StringUtil.compareStrings(key1, key2);
							if (cmp != 0) {
								return cmp;
							}
						}
					}
					return 0;
				}
			}
		};
		// Must run before collectValues, which reads valueAnswers in this order.
		Sorter.sortVectorWith(value_answers, sorter);
		this.valueAnswers = PreparedAnswer.toAnswerArray(value_answers);
		this.axisAnswers = PreparedAnswer.toAnswerArray(axis_answers);
		this.limitLineAnswers = PreparedAnswer.toAnswerArray(limitLine_answers);
	}

	/**
	 * Returns null when either argument is null or the answer was never positioned.
	 */
	private Integer indexOf(Hashtable indexes, PreparedAnswer answer) {
		if (answer != null && indexes != null) {
			return (Integer) (indexes.get(answer));
		}
		return null;
	}

	private PreparedAnswer findChartAnswer() {
		// A type-87 chart answer is preferred. Type 86 is used only when no type-87 answer exists.
		PreparedAnswer chartAnswer = answerLookup.findByKind((byte) 87);
		if (chartAnswer == null) {
			chartAnswer = answerLookup.findByKind((byte) 86);
		}
		return chartAnswer;
	}

	/**
	 * First maps each axis id to its axis answer's position. It then maps each data column to the
	 * positions of the axes it references. This needs axisAnswers and dataAnswers from
	 * categorizeAnswers.
	 */
	private void indexAxes(Hashtable answerNrLookup) {
		this.xAxisIndexes = new Hashtable();
		this.yAxisIndexes = new Hashtable();
		for (int i = 0; i < axisAnswers.length; i++) {
			PreparedAnswer answer = axisAnswers[i];
			Byte axisId = answer.getAxisId();
			if (axisId != null) {
				Integer index = indexOf(answerNrLookup, answer);
				if (answer.getExtFlags() == 95) {
					xAxisIndexes.put(axisId, index);
				}
				if (answer.getExtFlags() == 94) {
					yAxisIndexes.put(axisId, index);
				}
			}
		}
		this.xAxisLookup = new Hashtable();
		this.yAxisLookup = new Hashtable();
		for (int i = 0; i < dataAnswers.length; i++) {
			PreparedAnswer answer = dataAnswers[i];
			Byte dataId = answer.getDataColumnId();
			if (dataId != null) {
				Byte xAxisId = answer.getXAxisId();
				Byte yAxisId = answer.getYAxisId();
				if (xAxisId != null) {
					xAxisLookup.put(dataId, xAxisIndexes.get(xAxisId));
				}
				if (yAxisId != null) {
					yAxisLookup.put(dataId, yAxisIndexes.get(yAxisId));
				}
			}
		}
	}

	private void indexChartAnswers(Hashtable answerNrLookup) {
		// 128 slots cover every non-negative byte id. Validation rejects negative chart ids, so
		// the array index stays in range.
		this.chartRowIndex = new int[128];
		for (int i = 0; i < 128; i++) {
			chartRowIndex[i] = -1;
		}
		for (int i = 0; i < chartAnswers.length; i++) {
			PreparedAnswer answer = chartAnswers[i];
			Byte chartId = answer.getChartId();
			if (chartId != null) {
				Integer index = indexOf(answerNrLookup, answer);
				if (index != null) {
					chartRowIndex[chartId.byteValue()] = index.intValue();
				}
			}
		}
	}

	/**
	 * Registers a data column only if collectValues has already recorded values for it in
	 * predefinedTexts. This is why getGroupAnswers calls collectValues first. Columns without
	 * values are left out of getSeriesIds and keep -1.
	 */
	private void indexDataColumns(Hashtable answerNrLookup) {
		this.dataColumnIndex = new int[128];
		for (int i = 0; i < 128; i++) {
			dataColumnIndex[i] = -1;
		}
		this.chartIndexes = new Hashtable();
		for (int i = 0; i < dataAnswers.length; i++) {
			PreparedAnswer answer = dataAnswers[i];
			Byte chartId = answer.getChartId();
			Byte dataId = answer.getDataColumnId();
			if (chartId != null && dataId != null && predefinedTexts.containsKey(dataId)) {
				if (chartIndexes.containsKey(chartId) == false) {
					chartIndexes.put(chartId, new ArrayList());
				}
				Integer index = indexOf(answerNrLookup, answer);
				((ArrayList) chartIndexes.get(chartId)).add(index);
				// The Integer position is unboxed into the per-id slot.
				dataColumnIndex[dataId.byteValue()] = index;
			}
		}
	}

	/**
	 * For each value answer in sorted order, this widens the min/max range, appends the answer's
	 * position to its column, records its text-to-reply pair, and adds its text as a label of the
	 * column's chart.
	 */
	private void collectValues(Hashtable answerNrLookup, Hashtable dataAnswerLookup) {
		this.minimumValue = Double.MAX_VALUE;
		// Starting from the lowest finite double makes the first ratio set both bounds. For
		// example, a single ratio of 4 gives min = max = 4.
		this.maximumValue = -Double.MAX_VALUE;
		predefinedValueIndexes = new Hashtable();
		for (int i = 0; i < valueAnswers.length; i++) {
			PreparedAnswer answer = valueAnswers[i];
			Float ratio = answer.getMaxValue();
			if (ratio != null) {
				maximumValue = (maximumValue > ratio.doubleValue()) ? maximumValue : ratio.doubleValue();
				minimumValue = (minimumValue < ratio.doubleValue()) ? minimumValue : ratio.doubleValue();
			}
			Byte dataId = answer.getDataColumnId();
			if (dataId != null) {
				Integer index = indexOf(answerNrLookup, answer);
				if (predefinedValueIndexes.containsKey(dataId) == false) {
					predefinedValueIndexes.put(dataId, new ArrayList());
				}
				((ArrayList) predefinedValueIndexes.get(dataId)).add(index);

				if (this.predefinedTexts.containsKey(dataId) == false) {
					this.predefinedTexts.put(dataId, new Hashtable());
				}
				((Hashtable) this.predefinedTexts.get(dataId)).put(answer.getAnswerText(), answer.getReplyText());

				// Validation guarantees every value's column id belongs to a defined data answer,
				// so this lookup finds one.
				Byte chartId = ((PreparedAnswer) dataAnswerLookup.get(dataId)).getChartId();
				if (chartId != null) {
					if (this.chartLabels.containsKey(chartId) == false) {
						this.chartLabels.put(chartId, new LinkedHashSet());
					}
					((LinkedHashSet) this.chartLabels.get(chartId)).add(StringUtil.replaceWithMap(replacementMap, answer.getAnswerText()));
				}
			}
		}
	}

	/**
	 * Groups limit-line positions by chart id; limit lines without a chart id are skipped.
	 */
	private void indexLimitLines(Hashtable answerNrLookup) {
		this.limitLineIndexes = new Hashtable();
		for (int i = 0; i < limitLineAnswers.length; i++) {
			PreparedAnswer answer = limitLineAnswers[i];
			Byte chartId = answer.getChartId();
			if (chartId != null) {
				if (limitLineIndexes.containsKey(chartId) == false) {
					limitLineIndexes.put(chartId, new ArrayList());
				}
				Integer index = indexOf(answerNrLookup, answer);
				((ArrayList) limitLineIndexes.get(chartId)).add(index);
			}
		}
	}

	// 94: y-axis, 95: x-axis
	private boolean isAxisAnswer(PreparedAnswer answer) {
		if (answer != null) {
			byte type = answer.getExtFlags();
			return type == 94 || type == 95;
		} else {
			return false;
		}
	}

	// 86, 87: chart definitions
	private boolean isChartAnswer(PreparedAnswer answer) {
		if (answer != null) {
			byte type = answer.getExtFlags();
			return type == 86 || type == 87;
		} else {
			return false;
		}
	}

	// 88 to 93: data columns
	private boolean isDataAnswer(PreparedAnswer answer) {
		if (answer != null) {
			switch (answer.getExtFlags()) {
				case 88:
				case 89:
				case 90:
				case 91:
				case 92:
				case 93:
					return true;
				default:
					return false;
			}
		} else {
			return false;
		}
	}

	// 96: values
	private boolean isValueAnswer(PreparedAnswer answer) {
		if (answer != null) {
			return answer.getExtFlags() == 96;
		} else {
			return false;
		}
	}

	// 97: limit lines
	private boolean isLimitLineAnswer(PreparedAnswer answer) {
		return answer != null && answer.getExtFlags() == 97;
	}

	@Override
	public int[] getSeriesIds(byte chartId) {
		// Returns an empty array for a chart with no indexed columns. It relies on getGroupAnswers
		// having built chartIndexes.
		ArrayList values = (ArrayList) this.chartIndexes.get(new Byte(chartId));
		return values != null ? DataUtils.toIntArray((Integer[]) (values.toArray(new Integer[values.size()]))) : new int[0];
	}

	/**
	 * Uses the answer's own y-axis id. A data column without one falls back to its chart answer's
	 * y-axis, found through chartRowIndex. The result is -1 when neither exists.
	 */
	public byte yAxisIdOf(int answerIndex) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		Byte axisId = null;
		if (answer != null) {
			axisId = answer.getYAxisId();
			if (axisId == null) {
				if (isDataAnswer(answer)) {
					Byte chartId = answer.getChartId();
					if (chartId != null) {
						int chartIndex = this.chartRowIndex[chartId.byteValue()];
						PreparedAnswer chartAnswer = answerLookup.getSecondaryAt(chartIndex);
						if (chartAnswer != null) {
							axisId = chartAnswer.getYAxisId();
						}
					}
				}
			}
		}
		return axisId != null ? axisId.byteValue() : -1;
	}

	@Override
	public PreparedReply[] getReplyArray() {
		return super.getReplyArray();
	}

	public boolean isDataAnswerAt(int i) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(i);
		return isDataAnswer(answer);
	}

	@Override
	public String resolveLabel(byte chartId, String label) {
		// The label is translated only when the chart's x-axis has measurement level 3. Its choice
		// option values are matched exactly, and a label with no match is returned unchanged.
		int index = this.getXAxisLevelId(chartId);
		if (getMeasurementLevel(index) == 3) {
			ChoiceOption[] options = getChoiceOptions(index);
			for (int g = 0; g < options.length; g++) {
				if (options[g].getValue().equals(label)) {
					return options[g].getLabel();
				}
			}
		}
		return label;
	}

	@Override
	public byte getChartInnerG() {
		// The share defaults to 5 when there is no chart answer or it sets no width share.
		PreparedAnswer chartAnswer = findChartAnswer();
		if (chartAnswer != null && chartAnswer.getChartWidthShare() != null) {
			return chartAnswer.getChartWidthShare();
		}
		return 5;
	}

	@Override
	public PreparedAnswer[][] getGroupAnswers(Enumeration nodes) {
		// Cleared first so that an error from an earlier call does not outlive a successful one.
		this.validationError = null;
		PreparedAnswer[][] pre = groupAnswersEnum(nodes);
		ArrayList normalAnswers = new ArrayList();
		// Type-93 answers are removed before validation and indexing, and the filtered array
		// replaces pre[1] in the returned result.
		for (int a = 0; a < pre[1].length; a++) {
			if (pre[1][a].getExtFlags() != 93) {
				normalAnswers.add(pre[1][a]);
			}
		}
		pre[1] = (PreparedAnswer[]) normalAnswers.toArray(new PreparedAnswer[normalAnswers.size()]);
		// Stores the validation result and tests it in one step; only a blank result lets the
		// index tables be rebuilt.
		if (StringUtil.isBlank(this.validationError = validateAnswers(pre[1]))) {
			Hashtable indexes = new Hashtable();
			Hashtable data = new Hashtable();
			categorizeAnswers(pre[1], indexes, data);
			// Order matters: collectValues fills predefinedTexts, which indexDataColumns reads,
			// and all steps use the positions in indexes.
			indexChartAnswers(indexes);
			collectValues(indexes, data);
			indexDataColumns(indexes);
			indexAxes(indexes);
			indexLimitLines(indexes);
			// The temporary maps are emptied; the fields keep only ids and positions.
			indexes.clear();
			data.clear();
			buildIndexTables(pre[1]);
		} else {
			// On failure the index tables are not rebuilt, and the message is passed to
			// errorHandler with the helper's id.
			errorHandler.handleException(new ProtocolException((short) 275, this.validationError, null, (byte) 2, new Integer(this.helper.getMuid())));
		}
		return pre;
	}

	public boolean isValueAnswerAt(int i) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(i);
		return isValueAnswer(answer);
	}

	@Override
	public void applyReplyChange(PreparedReply f) {
		this.processReply(f);
	}

	@Override
	public void resetState() {
		this.setAllFlags(true, true);
	}

	@Override
	public PreparedAnswer getCurrentAnswer() {
		return super.getCurrentAnswer();
	}

	@Override
	public void applyAnswerReply(PreparedAnswer state, PreparedReply reply) {
		this.applyAnswerState(state, reply);
	}

	@Override
	public void handleAnswerError(short tag, String client_key) throws Exception {
		this.removeAnswer(tag, client_key);
	}

	@Override
	public Color2 getTextStyle(int index) {
		return this.getColor(index);
	}

	@Override
	public float getAxisScale(int answerIndex) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		// -1 stands for "no scale" when the answer is missing or has no bias.
		float axisScale = -1;
		if (answer != null) {
			Float scale = answer.getBias();
			if (scale != null) {
				axisScale = scale.floatValue();
			}
		}
		return axisScale;
	}

	@Override
	public byte getDataItemId(int answerIndex) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		if (answer != null) {
			Byte id = answer.getDataColumnId();
			if (id != null) {
				return id.byteValue();
			}
		}
		return -1;
	}

	// Index of the y-axis answer used by the given data column.
	@Override
	public int getYAxisLevelId(byte dataColumnId) {
		// Chains three lookups: column id to column position (dataColumnIndex), then to y-axis id
		// (yAxisIdOf), then to the axis answer's position. The byte key is boxed to Byte so that
		// it matches the map's keys. dataColumnId must be between 0 and 127.
		byte defaultAxisId = yAxisIdOf(this.dataColumnIndex[dataColumnId]);
		Integer index = (Integer) this.yAxisIndexes.get(defaultAxisId);
		return index != null ? index.intValue() : -1;
	}

	@Override
	public int getItemColor(int i) {
		int value = getAssignedValue(i);
		// -1 means no colour is assigned, so the customization settings' text colour is used
		// instead.
		return value == -1 ? environment.getCustomizationManager().getSettings().getTextColor() : value;
	}

	@Override
	public byte getChartItemId(int answerIndex) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		if (answer != null) {
			Byte id = answer.getChartId();
			if (id != null) {
				// The Byte is unboxed to the primitive return type.
				return id;
			}
		}
		return -1;
	}

	@Override
	public int[] getLimitLineIndexes(byte chartId) {
		ArrayList values = (ArrayList) this.limitLineIndexes.get(new Byte(chartId));
		return values != null ? DataUtils.toIntArray((Integer[]) (values.toArray(new Integer[values.size()]))) : new int[0];
	}

	@Override
	public int[] getPointIds(byte dataColumnId) {
		ArrayList values = (ArrayList) this.predefinedValueIndexes.get(new Byte(dataColumnId));
		return values != null ? DataUtils.toIntArray(((Integer[]) values.toArray(new Integer[values.size()]))) : new int[0];
	}

	@Override
	public float getFloatValue(int i) {
		try {
			// Text that does not parse as a number is shown as 0.
			return Float.parseFloat(getValue(i));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public byte getChartInnerH() {
		PreparedAnswer chartAnswer = findChartAnswer();
		if (chartAnswer != null && chartAnswer.getChartHeightShare() != null) {
			return chartAnswer.getChartHeightShare();
		}
		return 5;
	}

	@Override
	protected void loadAnswerDefs(AnswerRecord[] a) {
		addAnswers(a);
	}

	@Override
	public String getLabel(int i) {
		if (this.isDataAnswerAt(i)) {
			// Data column labels are cut to 50 characters; labels of other answers are returned
			// whole.
			return FormAttributes.truncateText(super.getItemLabel(i), 50);
		} else {
			return super.getItemLabel(i);
		}
	}

	@Override
	public ArrayList getXLabels(byte chartId) {
		ArrayList list = new ArrayList();
		LinkedHashSet labels = (LinkedHashSet) this.chartLabels.get(new Byte(chartId));
		if (labels == null) {
			return list;
		}
		Iterator values = labels.iterator();
		while (values.hasNext()) {
			// Labels come out in the sorted value order, each passed through resolveLabel for the
			// chart.
			list.add(resolveLabel(chartId, (String) (values.next())));
		}
		return list;
	}

	@Override
	public String getDescription(int i) {
		if (this.isValueAnswerAt(i)) {
			return FormAttributes.truncateText(super.getDescriptionText(i), 50);
		} else {
			return super.getDescriptionText(i);
		}
	}

	// True as soon as one label of the chart is not blank.
	@Override
	public boolean hasEmptyLabel(byte chartId) {
		// The local array shadows the field of the same name.
		int[] chartIndexes = getSeriesIds(chartId);
		for (int a = 0; a < chartIndexes.length; a++) {
			if (!StringUtil.isBlank(getLabel(chartIndexes[a]))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isItemVisible(int i) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(i);
		return isChartAnswer(answer);
	}

	@Override
	public boolean isCombinedType(byte chartId) {
		// True once the chart's data columns use two different y-axis ids. A -1 result leaves
		// axisId unset, so the next column is tried. For example, axes 1, 1, 2 return true at the
		// third column.
		int[] chartIndexes = getSeriesIds(chartId);
		byte axisId = -1;
		for (int a = 0; a < chartIndexes.length; a++) {
			if (axisId == -1) {
				axisId = yAxisIdOf(chartIndexes[a]);
			} else if (axisId != yAxisIdOf(chartIndexes[a])) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Color2 getLegendStyle(byte answerIndex) {
		// The argument is used as a chart id to find the chart answer's position in chartRowIndex.
		return getDescriptionColor(this.chartRowIndex[answerIndex]);
	}

	@Override
	public String getName(int answerIndex) {
		return StringUtil.toStringOptionalUpper(this.getLabel(answerIndex), false);
	}

	@Override
	public int getXAxisLevelId(byte chartId) {
		// Goes from chart id to chart answer position, then to x-axis id, then to the x-axis
		// answer's position. It returns -1 when the last lookup finds nothing.
		int answerIndex = chartRowIndex[chartId];
		// Look up the x-axis of the chart answer and return that axis' answer index.
		Byte axisId = this.getXAxisIdOf(answerIndex);
		Integer index = (Integer) xAxisIndexes.get(axisId);
		return index != null ? index.intValue() : -1;
	}

	@Override
	public int getSeriesColor(int i) {
		int value = getAssignedValue(i);
		return value == -1 ? environment.getCustomizationManager().getSettings().getTextColor() : value;
	}

	@Override
	public byte getMeasurementLevel(int answerIndex) {
		// X-axis answers are always type 3. Other answers use getAxisDataType and default to 3.
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		Byte axisType = null;
		if (answer != null) {
			if (answer.getExtFlags() == 95) {
				return 3;
			}
			axisType = answer.getAxisDataType();
		}
		return axisType != null ? axisType.byteValue() : 3;
	}

	@Override
	public String formatValue(int answerIndex, float value) {
		double magnitude = Math.abs(value);
		// Level 1 values are durations, formatted as milliseconds by formatDuration.
		if (this.getMeasurementLevel(answerIndex) == 1) {
			return formatDuration(value, false);
		}

		int mod;
		String unit;
		// Level 2 values are sizes using powers of 1024, with "B" up to 1024 and "iB" above. All
		// other levels use powers of 1000 and no unit.
		if (this.getMeasurementLevel(answerIndex) != 2) {
			mod = 1000;
			unit = "";
		} else {
			mod = 1024;
			if (magnitude <= 1024) {
				unit = "B";
			} else {
				unit = "iB";
			}
		}

		// Zero is handled first because its logarithm is negative infinity. The float concatenates
		// as "0.0".
		if (value == 0) {
			return value + " " + unit;
		}

		// The exponent is the floor of the logarithm in the chosen base. For example, 250000 gives
		// exponent 1 and mantissa 250, which keeps 0 decimals and becomes "250 k". 0.005 gives
		// exponent -1 and mantissa 5, which becomes "5 m".
		int exp = (int) Math.floor(Math.log(magnitude) / Math.log(mod));
		int dec = 0;
		// Mantissas below 10 get two decimals and those below 100 get one. The signed value is
		// compared, so a negative mantissa always falls into the first case.
		if (value / Math.pow(mod, exp) < 10) {
			dec = 2;
		} else if (value / Math.pow(mod, exp) < 100) {
			dec = 1;
		}
		// Decimals are dropped when the scaled mantissa is a whole number. For example, 2000
		// becomes "2 k" and 1500 "1.50 k".
		if ((Math.abs(value / Math.pow(mod, exp) * 100) % 100) == 0) {
			dec = 0;
		}
		String prefix = (exp >= 0) ? ChartQuestion.multiplePrefixes[exp] : ChartQuestion.fractionPrefixes[exp * -1];
		BigDecimal roundedNum = new BigDecimal(value / Math.pow(mod, exp));
		String suffix = " " + prefix + unit;

		// Half-up rounding is applied at the chosen scale. For example, a mantissa of 1.234 with 2
		// decimals becomes "1.23".
		return roundedNum.setScale(dec, BigDecimal.ROUND_HALF_UP).toPlainString() + suffix;
	}

	@Override
	protected PreparedReply createAnswerReply(AnswerRecord answerRecord) {
		return createReply(answerRecord);
	}

	/**
	 * Picks the largest unit (day, hour, minute, second or millisecond) that the magnitude reaches
	 * and prints the whole count. If the remainder is large enough, it appends one more unit
	 * through a single recursive call; recursive = true stops any deeper call. For example, 1500
	 * gives "1s 500ms" and 90061000 gives "1d 1h".
	 */
	protected String formatDuration(double duration, boolean recursive) {
		double d = Math.abs(duration);

		String symbol = "";
		boolean needs_round_up = false;
		double split = 0;

		// The sign is kept aside and the magnitude is floored before the sign is put back, so
		// -1500 prints as "-1s" followed by the positive remainder.
		boolean negative = (duration < 0) ? true : false;

		if (d >= 86400000) {
			split = d % 86400000;
			needs_round_up = split > (60 * 60 * 1000) ? true : false;
			d /= 86400000;
			symbol = "d";
		} else if (d >= 3600000) {
			split = d % 3600000;
			needs_round_up = split > (60 * 1000) ? true : false;
			d /= 3600000;
			symbol = "h";
		} else if (d >= 60000) {
			split = d % 60000;
			needs_round_up = split > (1000) ? true : false;
			d /= 60000;
			symbol = "m";
		} else if (d >= 1000) {
			split = d % 1000;
			needs_round_up = true;
			d /= 1000;
			symbol = "s";
		} else if (d > 0) {
			split = d % 86400000;
			needs_round_up = false;
			symbol = "ms";
		} else {
			// Zero yields an empty string, which is also what a recursive call on an even
			// remainder returns.
			return "";
		}
		// The value is already whole after floor, so setScale(0) only fixes the scale and does no
		// rounding.
		BigDecimal roundedNum = negative ? new BigDecimal(Math.floor(d) * -1) : new BigDecimal(Math.floor(d));
		return roundedNum.setScale(0, BigDecimal.ROUND_HALF_DOWN).toPlainString() + "" + symbol + (recursive || !needs_round_up ? "" : (" " + formatDuration(split, true)));
	}

	/**
	 * A data column uses its chart's x-axis id. Any other answer uses its own getXAxisId. The
	 * result is -1 when unknown.
	 */
	public byte getXAxisIdOf(int answerIndex) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		Byte axisId = null;
		if (answer != null) {
			if (isDataAnswer(answer)) {
				Byte chartId = answer.getChartId();
				if (chartId != null) {
					// A data column reads the x-axis from its chart answer, found through
					// chartRowIndex by the column's chart id.
					int chartIndex = this.chartRowIndex[chartId.byteValue()];
					PreparedAnswer chartAnswer = answerLookup.getSecondaryAt(chartIndex);
					if (chartAnswer != null) {
						axisId = chartAnswer.getXAxisId();
					}
				}
			} else {
				axisId = answer.getXAxisId();
			}
		}
		return axisId != null ? axisId.byteValue() : -1;
	}

	@Override
	public boolean isSelectionPending() {
		// These fixed answers hold for every chart question, whatever the state of its answers.
		return true;
	}

	public boolean hasTitle() {
		return false;
	}

	public boolean allowsEmptyAnswer() {
		return false;
	}

	public boolean isRequired() {
		return false;
	}

	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isFullScreenHeight() {
		return true;
	}

	public void onLoad() {
	}

	protected void onReset() {
	}

	// The rest of QuizItemModel, over the chart answers' own fields.

	/** The chart id of an answer is the item type the chart screen sorts its views by. */
	@Override
	public byte getItemType(int answerIndex) {
		return getChartItemId(answerIndex);
	}

	@Override
	public int[] getKinds(byte chartId) {
		return getSeriesIds(chartId);
	}

	/** The answer type of a data column (88 pie ... 93 scatter). */
	@Override
	public byte getChartKind(int answerIndex) {
		return getAnswerTypeAt(answerIndex);
	}

	/** The answer's fill colour, as a colour; -1 when it has none. */
	private int getAssignedValue(int answerIndex) {
		// The sealed flag of the platform profile is passed to the resolver, with -1 as the
		// fallback when nothing resolves.
		return FormAttributes.resolveIntOrDefault(answerLookup.getSecondaryAt(answerIndex), environment.getPlatform().getProfile().isSealed(), -1);
	}

	/** The answer's border colour, else the options' line colour. */
	@Override
	public int getAxisColor(int answerIndex) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		// The answer's getXPos value is used when present; otherwise the style builder's line
		// colour is used.
		return FormAttributes.unboxIntOrDefault(answer != null ? answer.getXPos() : null, environment.getPlatform().getProfile().isSealed(), styleBuilder.getLineColor());
	}

	@Override
	public Color2 getPaletteColor(int colorIndex) {
		return getColor(colorIndex);
	}

	@Override
	public Color2 getTitleStyle(int answerIndex) {
		return getLabelColor(answerIndex);
	}

	@Override
	public Color2 getSubtitleStyle(int answerIndex) {
		return getDescriptionColor(answerIndex);
	}

	@Override
	public String getSubtitle(int answerIndex) {
		return getDescriptionText(answerIndex);
	}

	/** The unit shown with an axis: the answer's value info. */
	@Override
	public String getDimension(int answerIndex) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		// The tag goes through replacementMap substitution; the result is null when no answer
		// exists at that position.
		return answer != null ? StringUtil.replaceWithMap(replacementMap, answer.getTag()) : null;
	}

	/** A value answer's value (its predefined value, or the reply that replaced it). */
	@Override
	public String getValue(int answerIndex) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		// Returns the reply text, which may be null; getFloatValue parses this value.
		return answer != null ? answer.getReplyText() : null;
	}

	@Override
	public Float getMinValue(int answerIndex) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		return answer != null ? answer.getMinValue() : null;
	}

	@Override
	public Float getMaxValue(int answerIndex) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		return answer != null ? answer.getMaxValue() : null;
	}

	@Override
	public byte getHorizontalAlignment(int answerIndex) {
		return getAlign(answerIndex);
	}

	@Override
	public byte getVerticalAlignment(int answerIndex) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		// 0 is the default when the answer is missing or sets no vertical alignment.
		return answer != null && answer.getLabelVerticalAlignment() != null ? answer.getLabelVerticalAlignment().byteValue() : 0;
	}

	/** The legend's place (3: right of the chart) is the chart answer's value alignment. */
	@Override
	public byte getLegendPosition(int answerIndex) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		// The chart answer's ordinal supplies the legend position, with 0 as the default.
		return answer != null && answer.getOrdinal() != null ? answer.getOrdinal().byteValue() : 0;
	}

	@Override
	public boolean hasBackground(int answerIndex) {
		PreparedAnswer answer = answerLookup.getSecondaryAt(answerIndex);
		// Any non-null extra int counts as a background, whatever its value.
		return answer != null && answer.getExtraInt() != null;
	}

	@Override
	public boolean isSelectable(int answerIndex) {
		return isAnswerEnabled(answerIndex);
	}

	/** The data column types a chart draws (88 pie to 93 scatter). */
	@Override
	public boolean isAllowedType(byte type) {
		// The range is inclusive, matching the data column types that isDataAnswer accepts.
		return type >= 88 && type <= 93;
	}

	@Override
	public byte getMinSize() {
		return getMinChoices();
	}

	@Override
	public byte getMaxSize() {
		return getMaxChoices();
	}
}
