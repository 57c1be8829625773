/*
 * Builds two lookups that help export a BIRT crosstab's time dimensions. When it is constructed,
 * it first scans the row axis and then the column axis. Each time dimension with more than one
 * supported date-time level gets a MergedDateBinding, stored both by a generated unique name and
 * by its dimension view. It then indexes the cube query's script bindings whose expressions are
 * dimension or dataSetRow references, keyed by "dimension/level" or "dimension/level/attribute".
 * getBinding reads that index only for date-time levels.
 */
package com.obvivio.birt.report.engine.emitter.xls.util;

import com.obvivio.birt.report.engine.emitter.xls.dte.api.IPreparedBinding;
import com.obvivio.birt.report.model.api.TimeDimensionHandle;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.model.api.LevelAttributeHandle;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;

public class CrosstabBindings {

	protected static Logger logger = Logger.getLogger(CrosstabBindings.class.getName());

	/**
	 * The whole trimmed expression must be one reference, such as dimension["Time"]["Year"] or
	 * dataSetRow["Time"]["Year"]["Date"], matched case-insensitively. Group 1 is the dimension,
	 * group 2 the level and group 4 the optional attribute.
	 */
	private static final Pattern DIMENSION_PATTERN = Pattern
			.compile("(?:^dimension|^dataSetRow)\\[\"([^\"]*?)\"\\]\\[\"([^\"]*?)\"\\](\\[\"([^\"]*?)\"\\])?$",
					Pattern.CASE_INSENSITIVE);

	/**
	 * Only levels with these types count toward the two needed for a merged date. Levels of other
	 * non-null types still add their name to the generated binding name.
	 */
	private static final Set<String> SUPPORTED_DATE_TIME_LEVEL_TYPES;

	static {
		Set<String> supportedDateTimeLevelTypes = new HashSet<String>();
		supportedDateTimeLevelTypes.add(DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_YEAR);
		supportedDateTimeLevelTypes.add(DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_QUARTER);
		supportedDateTimeLevelTypes.add(DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_MONTH);
		supportedDateTimeLevelTypes.add(DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_DAY_OF_MONTH);
		supportedDateTimeLevelTypes.add(DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_HOUR);
		supportedDateTimeLevelTypes.add(DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_MINUTE);
		supportedDateTimeLevelTypes.add(DesignChoiceConstants.DATE_TIME_LEVEL_TYPE_SECOND);
		SUPPORTED_DATE_TIME_LEVEL_TYPES = Collections.unmodifiableSet(supportedDateTimeLevelTypes);
	}

	/**
	 * Joins the parts of the lookup keys, e.g. "Time/Year" or "Time/Year/Date".
	 */
	private static final String NAME_SEPARATOR = "/"; //$NON-NLS-1$

	/**
	 * Holds only dimensions that got a merged binding, so a lookup returns null for all others.
	 */
	private Map<DimensionViewHandle, MergedDateBinding> mergedDateDimension = new HashMap<DimensionViewHandle, MergedDateBinding>();

	/**
	 * Keyed by generated binding name; createMergedDateBinding also reads it to keep names unique.
	 */
	private Map<String, IPreparedBinding> preparedBindings = new HashMap<String, IPreparedBinding>();

	private CrosstabReportItemHandle crosstab;

	/**
	 * Holds the first matching query binding for each level key.
	 */
	private Map<String, IBinding> levelNameToBinding;

	public CrosstabBindings(IDataQueryDefinition query, CrosstabReportItemHandle crosstab) {
		// Merged bindings are built before the query bindings are indexed, and each one receives
		// this object while construction is still running.
		this.populatePreparedBindings(crosstab);
		this.levelNameToBinding = new HashMap<String, IBinding>();
		if (query instanceof ICubeQueryDefinition) {
			ICubeQueryDefinition cubeQuery = (ICubeQueryDefinition) query;
			List<IBinding> bindings = cubeQuery.getBindings();
			for (IBinding binding : bindings) {
				try {
					// Bindings with non-script expressions cannot be matched by text and are
					// ignored.
					if (!(binding.getExpression() instanceof IScriptExpression)) {
						continue;
					}
					IScriptExpression expression = (IScriptExpression) binding.getExpression();
					Matcher matcher = DIMENSION_PATTERN.matcher(expression.getText().trim());
					if (matcher.find()) {
						String levelName = null;
						// Group 3 is null when the expression has no third bracket, so the key has
						// no attribute part.
						if (matcher.group(3) == null) {
							levelName = getFullLevelName(matcher.group(1), matcher.group(2));
						} else {
							levelName = getFullLevelName(matcher.group(1), matcher.group(2), matcher.group(4));
						}
						// When several bindings reference the same level, the earliest one in the
						// query's list is kept.
						if (!this.levelNameToBinding.containsKey(levelName)) {
							this.levelNameToBinding.put(levelName, binding);
						}
					}
				} catch (Exception e) {
					logger.log(Level.WARNING, e.getLocalizedMessage());
				}
			}
		}
	}

	private void populatePreparedBindings(CrosstabReportItemHandle crosstab) {
		int[] axisTypes = { ICrosstabConstants.ROW_AXIS_TYPE, ICrosstabConstants.COLUMN_AXIS_TYPE };
		for (int x = 0; x < axisTypes.length; x++) {
			CrosstabViewHandle crosstabView = crosstab.getCrosstabView(axisTypes[x]);
			// An axis with no view contributes no dimensions.
			if (crosstabView == null) {
				continue;
			}
			for (int i = 0; i < crosstab.getDimensionCount(axisTypes[x]); i++) {
				DimensionViewHandle dv = crosstab.getDimension(axisTypes[x], i);
				MergedDateBinding binding = createMergedDateBinding(dv);
				if (binding == null) {
					continue;
				}
				this.preparedBindings.put(binding.getName(), binding);
				this.mergedDateDimension.put(dv, binding);
			}
		}
	}

	private MergedDateBinding createMergedDateBinding(DimensionViewHandle dv) {
		DimensionHandle cubeDimension = dv.getCubeDimension();
		// Only time dimensions can be merged; any other dimension yields null.
		if (!(cubeDimension.isTimeType() || cubeDimension instanceof TimeDimensionHandle)) {
			return null;
		}
		StringBuffer generatedBindingName = new StringBuffer("__mergeddate_"); //$NON-NLS-1$
		int dateParts = 0;
		for (int i = 0; i < dv.getLevelCount(); i++) {
			LevelViewHandle lv = dv.getLevel(i);
			String dateType = lv.getCubeLevel().getDateTimeLevelType();
			// A level with no date-time type is left out of both the count and the name.
			if (dateType == null) {
				continue;
			}
			if (SUPPORTED_DATE_TIME_LEVEL_TYPES.contains(dateType)) {
				dateParts++;
			}
			LevelHandle level = lv.getCubeLevel();
			generatedBindingName.append(level.getName());
			if (i < dv.getLevelCount() - 1) {
				generatedBindingName.append("_"); //$NON-NLS-1$
			}
		}

		// For example, Year and Month levels give two parts and the name
		// "__mergeddate_Year_Month". A single date level gives null.
		if (dateParts <= 1) {
			return null;
		}

		int index = 0;
		String bindingName = generatedBindingName.toString();
		// A taken name gets a numeric suffix, trying 1, 2 and so on, e.g.
		// "__mergeddate_Year_Month1".
		while (this.preparedBindings.containsKey(bindingName)) {
			++index;
			bindingName = generatedBindingName.toString() + index;
		}
		return new MergedDateBinding(this, bindingName, dv);
	}

	public MergedDateBinding getMergedLevelBinding(DimensionViewHandle handle) {
		return this.mergedDateDimension.get(handle);
	}

	/**
	 * Returns the internal map itself, so changes made by callers affect this object.
	 */
	public Map<String, IPreparedBinding> getPreparedBindings() throws BirtException {
		return preparedBindings;
	}

	private String getFullLevelName(String dimension, String level, String attribute) {
		return getFullLevelName(dimension, level) + NAME_SEPARATOR + attribute;
	}

	private String getFullLevelName(String dimension, String level) {
		return dimension + NAME_SEPARATOR + level;
	}

	/**
	 * Returns null for levels without a date-time type. Otherwise it tries the level's full name
	 * first, then each attribute key in iterator order until one matches, and returns null if none
	 * does.
	 */
	public IBinding getBinding(LevelHandle level) {
		if (level.getDateTimeLevelType() != null) {
			String levelName = level.getFullName();
			IBinding binding = levelNameToBinding.get(levelName);
			if (binding == null) {
				Iterator itr = level.attributesIterator();
				while (binding == null && itr.hasNext()) {
					LevelAttributeHandle ah = (LevelAttributeHandle) itr.next();
					binding = levelNameToBinding.get(levelName + NAME_SEPARATOR + ah.getName());
				}
			}
			return binding;
		}
		return null;
	}

	public Map<DimensionViewHandle, MergedDateBinding> getMergedDateDimension() {
		return mergedDateDimension;
	}
}
