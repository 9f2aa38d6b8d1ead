/*
 * Turns a stored activity record, given as JSON, into localized display text for each phase and
 * step of a replication run, plus a few page variables. The entry point parses the JSON into an
 * Activity and walks its phases, and within each phase its steps. Before any message is formatted,
 * placeholder values in the argument arrays are resolved in place against the activity log entity,
 * so every later lookup sees the resolved values. Each lookup goes to the shared message source
 * through a chain of fallbacks that ends in a default or a visible ???key??? marker. The results
 * fill a Translations object keyed by phase name and then by step name, and the string variant
 * serializes it to JSON.
 */
package com.lordeTia.web.synchronization.activity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultFileLocator;
import com.lordeTia.service.mirror.replication.phase.Activity;
import com.lordeTia.service.mirror.replication.phase.Message;
import com.lordeTia.service.mirror.replication.phase.PhaseExecution;
import com.lordeTia.service.mirror.replication.phase.StepExecution;
import com.lordeTia.util.jackson.ObjectMapperFactory;
import com.lordeTia.web.support.DateParsingSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.NoSuchMessageException;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;

/**
 * Created lazily, on first use rather than at context start-up. It holds only final collaborators;
 * the per-call state lives in the parsed Activity and in the Translations being built.
 */
@Component
@Lazy
public class ActivityTranslationsGenerator {

    /**
     * Key used when the activity carries no sync.type variable, or when the key it carries has no
     * message.
     */
    private static final String DEFAULT_SYNC_TYPE_MESSAGE_KEY = "translation.activity.sync.type";

    /**
     * Turning off FAIL_ON_UNKNOWN_PROPERTIES affects only reading JSON; this class uses the mapper
     * only to write Translations.
     */
    @JsonIgnore
    private static final ObjectMapper jsonMapper = ObjectMapperFactory.getObjectMapper(
            builder -> builder.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));

    /**
     * getMessage with an Object[] of arguments throws NoSuchMessageException when a key is
     * missing, and every fallback chain below depends on that. The form with a String default
     * returns that default instead of throwing.
     */
    private final MessageSourceAccessor messageSourceAccessor;
    /**
     * Maps placeholder values (result args, message args, log entries and the named values from
     * DynamicValue) to concrete values for one activity log. An empty Optional means the value is
     * kept as it is.
     */
    private final DynamicValueResolver dynamicValueResolver;
    /**
     * Formats a step's start time into the user-facing date format.
     */
    private final DateParsingSupport dateParsingSupport;
    /**
     * Tells whether a dry-run result file exists for the log; this is exposed as the
     * dryRunFileExists variable.
     */
    private final DryRunResultFileLocator dryRunResultFileLocator;


    public ActivityTranslationsGenerator(MessageSourceAccessor messageSourceAccessor,
                                         DynamicValueResolver dynamicValueResolver,
                                         DateParsingSupport dateParsingSupport,
                                         DryRunResultFileLocator dryRunResultFileLocator) {
        this.messageSourceAccessor = messageSourceAccessor;
        this.dynamicValueResolver = dynamicValueResolver;
        this.dateParsingSupport = dateParsingSupport;
        this.dryRunResultFileLocator = dryRunResultFileLocator;
    }

    /**
     * Unlike fromActivityJsonToTranslationsObject, which returns null, this returns "" for null or
     * empty input. A failure in the inner method is already a LordeTiaException and is wrapped a
     * second time here.
     */
    public String fromActivityJson(String activityJson, ActivityLogEntity activityLogEntity) {
        // Null or empty input returns before parsing, so the caller gets an empty string rather
        // than an exception.
        if (activityJson == null || "".equals(activityJson)) {
            return "";
        }

        try {
            Translations translations = fromActivityJsonToTranslationsObject(activityJson, activityLogEntity);
            // Writes every map and the variables of Translations, through its getters, as one JSON
            // string.
            return jsonMapper.writeValueAsString(translations);
        } catch (Exception e) {
            throw new LordeTiaException("Failed to parse activity JSON.", e);
        }

    }

    /**
     * Returns null for null or empty input. Any failure while parsing or translating is rethrown
     * as LordeTiaException.
     */
    public Translations fromActivityJsonToTranslationsObject(String activityJson, ActivityLogEntity activityLogEntity) {
        if (activityJson == null || "".equals(activityJson)) {
            return null;
        }

        try {
            // A parse failure is thrown from here and wrapped by the catch at the end of the
            // method.
            Activity activity = Activity.fromJson(activityJson);
            // Each outer map receives one entry per phase, so the maps are sized by the phase
            // count.
            Translations translations = new Translations(activity.getPhases().size());

            for (PhaseExecution phase : activity.getPhases()) {
                // The phase's result args are resolved in place first. The subtitle lookup below
                // formats with those same args, so moving this call after it would show unresolved
                // placeholders.
                replaceDynamicValues(phase, activityLogEntity);

                // All per-phase maps are keyed by phase name, so when two phases share a name only
                // the text of the later one remains.
                translations.phaseTitles.put(phase.getName(), loadPhaseTitleMessage(phase));
                translations.phaseSubtitles.put(phase.getName(), loadPhaseSubtitleMessage(phase));
                translations.phaseSvgTitles.put(phase.getName(), loadPhaseSvgTitleMessage(phase));

                // Ten per-step maps are built for this phase. Each is keyed by step name and later
                // stored under the phase name, so when a step name repeats within the phase only
                // the last step's values remain.
                Map<String, String> stepTitles = Maps.newHashMapWithExpectedSize(phase.getSteps().size());
                Map<String, String> stepDescriptions = Maps.newHashMapWithExpectedSize(phase.getSteps().size());
                Map<String, String> stepStartedAt = Maps.newHashMapWithExpectedSize(phase.getSteps().size());
                Map<String, String> stepLogData = Maps.newHashMapWithExpectedSize(phase.getSteps().size());
                Map<String, String> stepErrorCodes = Maps.newHashMapWithExpectedSize(phase.getSteps().size());
                Map<String, String> stepErrors = Maps.newHashMapWithExpectedSize(phase.getSteps().size());
                Map<String, List<String>> stepErrorSolutions = Maps.newHashMapWithExpectedSize(phase.getSteps().size());
                Map<String, List<String>> stepWarningsErrorCodes = Maps.newHashMapWithExpectedSize(phase.getSteps().size());
                Map<String, List<String>> stepWarnings = Maps.newHashMapWithExpectedSize(phase.getSteps().size());
                Map<String, List<List<String>>> stepWarningsSolutions = Maps.newHashMapWithExpectedSize(phase.getSteps().size());

                for (StepExecution step : phase.getSteps()) {
                    // The step's result args are resolved in place in the same way, before the
                    // title and description lookups that format with them.
                    replaceDynamicValues(step, activityLogEntity);

                    // Titles have no default, so a missing key shows as a ???key??? marker.
                    // Descriptions default to an empty string.
                    stepTitles.put(step.getName(), loadStepMessage("title", phase, step, Optional.empty()));
                    stepDescriptions.put(step.getName(), loadStepMessage("description", phase, step, Optional.of("")));
                    stepStartedAt.put(step.getName(), formatStartedAt(step));
                    stepLogData.put(step.getName(), joinLogData(step.getLogData(), activityLogEntity));
                    // A step with no error code is stored with a null value rather than left out
                    // of the map.
                    stepErrorCodes.put(step.getName(), step.getErrorCode() != null ? step.getErrorCode().getCode() : null);
                    stepErrors.put(step.getName(), loadError(step, activityLogEntity));
                    stepErrorSolutions.put(step.getName(), loadErrorSolutions(step, activityLogEntity));
                    // The warning codes, warning texts and warning solutions each hold one entry
                    // per step message, in message order. Index i in all three lists therefore
                    // refers to the same message.
                    stepWarningsErrorCodes.put(step.getName(), loadErrorCodes(step));
                    stepWarnings.put(step.getName(), loadWarnings(step, activityLogEntity));
                    stepWarningsSolutions.put(step.getName(), loadWarningSolutions(step, activityLogEntity));
                }

                translations.stepTitles.put(phase.getName(), stepTitles);
                translations.stepDescriptions.put(phase.getName(), stepDescriptions);
                translations.stepStartedAt.put(phase.getName(), stepStartedAt);
                translations.stepLogData.put(phase.getName(), stepLogData);
                translations.stepErrorCode.put(phase.getName(), stepErrorCodes);
                translations.stepError.put(phase.getName(), stepErrors);
                translations.stepErrorSolutions.put(phase.getName(), stepErrorSolutions);
                translations.stepWarningsErrorCodes.put(phase.getName(), stepWarningsErrorCodes);
                translations.stepWarnings.put(phase.getName(), stepWarnings);
                translations.stepWarningsSolutions.put(phase.getName(), stepWarningsSolutions);
            }

            // Page variables follow: entity ids, the resolved base URL (or "" when it cannot be
            // resolved), whether a dry-run file exists, and the generation time.
            translations.variables.put("logId", activityLogEntity.getEntityId());
            translations.variables.put("syncId", activityLogEntity.getSynchronization().getEntityId());
            translations.variables.put("baseUrl", dynamicValueResolver.resolve(DynamicValue.baseUrl(), activityLogEntity).orElse(""));
            translations.variables.put("dryRunFileExists", dryRunResultFileLocator.exists(activityLogEntity));
            // Taken at generation time, so two calls with the same input give different output.
            translations.variables.put("currentTimeMillis", new Date().getTime());

            // Localized label for the kind of synchronization; loadSyncTypeMessage holds the
            // fallbacks.
            translations.variables.put("sync.type", loadSyncTypeMessage(activity));

            return translations;

        } catch (Exception e) {
            // Any failure ends here, whether from parsing, a collaborator or a lookup without a
            // default. A missing errors.genericSolution key or a missing default sync-type message
            // is one such case.
            throw new LordeTiaException("Failed to parse activity JSON.", e);
        }
    }

    /**
     * Gives one entry per message and "" for a message without an error code, so the list stays
     * aligned by index with the warning texts and solutions. For example, messages A (code X) and
     * B (no code) give ["X", ""].
     */
    private List<String> loadErrorCodes(StepExecution step) {
        // A null or an empty message list both give an immutable empty list.
        if (step.getMessages() == null || step.getMessages().isEmpty()) {
            return Collections.emptyList();
        }

        List<String> errorCodes = new ArrayList<>(step.getMessages().size());
        for (Message message : step.getMessages()) {
            if (message.getErrorCode() == null) {
                errorCodes.add("");
                continue;
            }
            errorCodes.add(message.getErrorCode().getCode());
        }
        return errorCodes;
    }

    /**
     * A step with no start time gives "" instead of a formatted date.
     */
    private String formatStartedAt(StepExecution step) {
        if (step.getStartedAt() == null) {
            return "";
        }

        // The Instant is converted to java.util.Date because the formatter takes a Date.
        return dateParsingSupport.formatToUserInput(Date.from(step.getStartedAt()));
    }

    /**
     * Joins the log entries with no separator, replacing each one by its resolved value when the
     * resolver knows it. For example, ["a", "b"] with nothing resolvable gives "ab". A null list
     * gives "", and so does an empty one.
     */
    private String joinLogData(List<String> logData, ActivityLogEntity activityLog) {
        if (logData == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String data : logData) {
            sb.append(dynamicValueResolver.resolve(data, activityLog).orElse(data));
        }
        return sb.toString();
    }

    /**
     * This overload and the step overload only unwrap resultArgs and skip null; the Object[]
     * overload does the replacement.
     */
    private void replaceDynamicValues(PhaseExecution phaseExecution, ActivityLogEntity activityLogEntity) {
        if (phaseExecution.getResultArgs() == null) {
            return;
        }

        replaceDynamicValues(phaseExecution.getResultArgs(), activityLogEntity);
    }

    private void replaceDynamicValues(StepExecution stepExecution, ActivityLogEntity activityLogEntity) {
        if (stepExecution.getResultArgs() == null) {
            return;
        }

        replaceDynamicValues(stepExecution.getResultArgs(), activityLogEntity);
    }

    /**
     * Replaces, in place, each element the resolver recognizes and leaves the others untouched. It
     * returns the same array so it can be passed straight into getMessage. A null array stays
     * null. Calling it twice on one array sends already resolved values through the resolver
     * again.
     */
    private Object[] replaceDynamicValues(Object[] resultArgs, ActivityLogEntity activityLogEntity) {
        if (resultArgs == null) {
            return null;
        }

        for (int i = 0; i < resultArgs.length; i++) {
            Optional<Object> resolved = dynamicValueResolver.resolve(resultArgs[i], activityLogEntity);
            if (resolved.isPresent()) {
                resultArgs[i] = resolved.get();
            }
        }

        return resultArgs;
    }

    /**
     * Gives one localized text per message, in message order. Each message's args are resolved in
     * place before formatting.
     */
    private List<String> loadWarnings(StepExecution stepExecution, ActivityLogEntity activityLogEntity) {
        if (stepExecution.getMessages() == null || stepExecution.getMessages().isEmpty()) {
            return Collections.emptyList();
        }

        List<String> warnings = new ArrayList<>(stepExecution.getMessages().size());
        for (Message message : stepExecution.getMessages()) {

            final StringBuilder text = new StringBuilder();

            try {
                Object[] args = message.getArgs();
                if (args != null) {
                    replaceDynamicValues(args, activityLogEntity);
                }

                text.append(messageSourceAccessor.getMessage(message.getKey(),
                        args));
            } catch (NoSuchMessageException e) {
                // A warning whose key has no message shows "???<key>???", so the missing translation stays visible.
                text.append(String.format("???%s???", message.getKey()));
            }

            warnings.add(text.toString());
        }
        return warnings;
    }

    /**
     * Returns null for a step without an error message, which becomes a null value in the step
     * error map. Otherwise it formats the error message key with its resolved args.
     */
    private String loadError(StepExecution stepExecution, ActivityLogEntity activityLogEntity) {
        if (stepExecution.getErrorMessage() == null) {
            return null;
        }

        final StringBuilder message = new StringBuilder();

        try {
            Object[] args = stepExecution.getErrorMessageKeyArgs();
            if (args != null) {
                replaceDynamicValues(args, activityLogEntity);
            }

            message.append(messageSourceAccessor.getMessage(stepExecution.getErrorMessageKey(),
                    args));
        } catch (NoSuchMessageException e) {
            // The raw stored error text is used when the key has no translation.
            message.append(stepExecution.getErrorMessage());
        }
        return message.toString();
    }

    /**
     * Builds one solution list per message by trying numbered keys key_solution_1, key_solution_2
     * and so on up to the first missing one, then appends the generic solution. The inner loop
     * ends only through NoSuchMessageException, so the list is added inside the catch. A gap in
     * the numbering hides every later solution.
     */
    private List<List<String>> loadWarningSolutions(StepExecution stepExecution, ActivityLogEntity activityLogEntity) {
        if (stepExecution.getMessages() == null || stepExecution.getMessages().isEmpty()) {
            return Collections.emptyList();
        }


        List<List<String>> allSolutions = new ArrayList<>(stepExecution.getMessages().size());
        for (Message message : stepExecution.getMessages()) {

            List<String> solutions = new LinkedList<>();
            // Numbering starts at 1. For example, if key w has w_solution_1 and w_solution_2
            // defined, the list becomes [s1, s2, generic]; if neither is defined it is [generic].
            int number = 1;
            try {
                while (true) {

                    // The message args are resolved again on each numbered attempt, each time on
                    // the same array.
                    solutions.add(
                            messageSourceAccessor.getMessage(message.getKey() + "_solution_" + number,
                                    replaceDynamicValues(message.getArgs(), activityLogEntity)));

                    number++;
                }
            } catch (NoSuchMessageException e) {
                // The generic solution points at the download-logs URL, or at "#" when the
                // resolver returns nothing.
                Optional<Object> urlOfDowloadLogs = dynamicValueResolver.resolve(DynamicValue.urlOfDownloadLogs(), activityLogEntity);
                // This uses the Object[] form, so a missing errors.genericSolution key is thrown
                // out of the method.
                solutions.add(messageSourceAccessor.getMessage("errors.genericSolution",
                        new Object[]{urlOfDowloadLogs.isPresent() ? urlOfDowloadLogs.get().toString() : "#"}));

                allSolutions.add(solutions);
            }
        }
        return allSolutions;
    }

    /**
     * Uses the same numbered-key lookup as loadWarningSolutions, but for the step's single error.
     * A step without an error message gives an immutable empty list.
     */
    private List<String> loadErrorSolutions(StepExecution stepExecution, ActivityLogEntity activityLogEntity) {
        if (stepExecution.getErrorMessage() == null) {
            return Collections.emptyList();
        }

        // The args are resolved once here and reused for every numbered key.
        Object[] args = stepExecution.getErrorMessageKeyArgs();
        if (args != null) {
            replaceDynamicValues(args, activityLogEntity);
        }

        List<String> solutions = new LinkedList<>();
        int number = 1;
        try {
            while (true) {
                solutions.add(
                        messageSourceAccessor.getMessage(stepExecution.getErrorMessageKey() + "_solution_" + number, args)
                );

                number++;
            }
        } catch (NoSuchMessageException e) {
            Optional<Object> urlOfDowloadLogs = dynamicValueResolver.resolve(DynamicValue.urlOfDownloadLogs(), activityLogEntity);
            solutions.add(messageSourceAccessor.getMessage("errors.genericSolution",
                    new Object[]{urlOfDowloadLogs.isPresent() ? urlOfDowloadLogs.get().toString() : "#"}));

            // The only normal return is here in the catch, after the generic solution has been
            // appended, so a non-empty result always ends with it.
            return solutions;
        }
    }

    /**
     * Loads phase subtitle messages from messages files
     */
    private String loadPhaseSubtitleMessage(PhaseExecution phaseExecution) {
        // Lookup order is translation.activity.<phase>.subtitle.<resultKey>, then
        // translation.activity.<phase>.subtitle, then a marker naming the first key. For example,
        // phase copy with result key ok tries ...copy.subtitle.ok and then ...copy.subtitle. A
        // null result key is formatted as the text null.
        String message;
        try {
            message = messageSourceAccessor.getMessage(
                    String.format("translation.activity.%s.subtitle.%s", phaseExecution.getName(), phaseExecution.getResultKey()),
                    phaseExecution.getResultArgs());
        } catch (NoSuchMessageException e) {
            try {
                message = messageSourceAccessor.getMessage(
                        String.format("translation.activity.%s.subtitle", phaseExecution.getName()),
                        phaseExecution.getResultArgs());
            } catch (NoSuchMessageException e2) {
                message = String.format("???translation.activity.%s.subtitle.%s???", phaseExecution.getName(), phaseExecution.getResultKey());
            }
        }
        return message;
    }

    /**
     * Loads phase title messages from messages files
     */
    private String loadPhaseTitleMessage(PhaseExecution phaseExecution) {
        // With the String default, a missing title key gives "" instead of an exception.
        return messageSourceAccessor.getMessage(
                String.format("translation.activity.%s.title", phaseExecution.getName()),
                "");
    }

    private String loadPhaseSvgTitleMessage(PhaseExecution phaseExecution) {
        // Falls back to the phase name itself when no SVG title is defined.
        return messageSourceAccessor.getMessage(
                String.format("translation.activity.%s.svgTitle", phaseExecution.getName()),
                phaseExecution.getName());
    }

    private String loadSyncTypeMessage(Activity activity) {

        // The sync.type variable holds a message key, not display text. A non-String value fails
        // this cast and is wrapped by the caller's catch.
        String messageKey = (String) activity.getVariables().get("sync.type");
        if (messageKey == null || "".equals(messageKey)) {
            // This form has no default, so a missing default key throws.
            return messageSourceAccessor.getMessage(DEFAULT_SYNC_TYPE_MESSAGE_KEY);
        }

        try {
            return messageSourceAccessor.getMessage(messageKey);
        } catch (NoSuchMessageException e) {
            // An unknown key falls back to the default key, and to "" when that key is missing
            // too.
            return messageSourceAccessor.getMessage(DEFAULT_SYNC_TYPE_MESSAGE_KEY, "");
        }
    }

    /**
     * Loads step messages (title, description) from messages files
     */
    private String loadStepMessage(String what, PhaseExecution phase, StepExecution step, Optional<String> defaultValue) {
        String messageKey;
        String message;

        // The primary key includes the result key only when it is non-empty. For example, phase
        // copy, step files, what title and result key ok give
        // translation.activity.copy.step.files.title.ok; with no result key the key is
        // translation.activity.copy.step.files.title.
        if (step.getResultKey() != null && !"".equals(step.getResultKey())) {
            messageKey = String.format("translation.activity.%s.step.%s.%s.%s", phase.getName(), step.getName(), what, step.getResultKey());
        } else {
            messageKey = String.format("translation.activity.%s.step.%s.%s", phase.getName(), step.getName(), what);
        }

        try {

            message = messageSourceAccessor.getMessage(
                    messageKey,
                    step.getResultArgs());
        } catch (NoSuchMessageException e) {
            try {
                // The second attempt reuses the phase-subtitle key with the step's result key,
                // e.g. translation.activity.copy.subtitle.ok. With no result key this becomes
                // ...subtitle.null.
                String fallbackMessageKey = String.format("translation.activity.%s.subtitle.%s", phase.getName(), step.getResultKey());
                message = messageSourceAccessor.getMessage(
                        fallbackMessageKey,
                        step.getResultArgs());
            } catch (NoSuchMessageException nsme2) {
                // Last resort is the caller's default, or otherwise a marker naming the primary
                // key.
                message = defaultValue.orElseGet(() -> String.format("???%s???", messageKey));
            }
        }
        return message;
    }

    /**
     * Mutable holder bound to JSON. Every map is keyed by phase name, and the nested maps by step
     * name within that phase.
     */
    public static final class Translations {

        /**
         * Key is phase name, value is translated title of the phase.
         */
        private Map<String, String> phaseTitles;

        /**
         * Key is phase name, value is translated subtitle of the phase.
         */
        private Map<String, String> phaseSubtitles;

        /**
         * Key is phase name, value is translated title of the phase in SVG.
         */
        private Map<String, String> phaseSvgTitles;

        /**
         * Key is phase name, value is map of translated titles of the steps mapped by the steps name.
         */
        private Map<String, Map<String, String>> stepTitles;

        /**
         * Key is phase name, value is map of translated descriptions of the steps mapped by the steps name.
         */
        private Map<String, Map<String, String>> stepDescriptions;

        /**
         * Key is phase name, value is map of formatted date started at.
         */
        private Map<String, Map<String, String>> stepStartedAt;

        /**
         * Key is phase name, value is map of steps log data.
         */
        private Map<String, Map<String, String>> stepLogData;

        /**
         * Key is phase name, value is map of step error codes.
         */
        private Map<String, Map<String, String>> stepErrorCode;

        /**
         * Key is phase name, value is map of errors.
         */
        private Map<String, Map<String, String>> stepError;

        /**
         * Key is phase name, value is map of solutions for errors.
         */
        private Map<String, Map<String, List<String>>> stepErrorSolutions;

        /**
         * Key is phase name, value is map of error codes of step warnings.
         */
        private Map<String, Map<String, List<String>>> stepWarningsErrorCodes;

        /**
         * Key is phase name, value is map of step warnings (localized).
         */
        private Map<String, Map<String, List<String>>> stepWarnings;

        /**
         * Key is phase name, value is map of solutions for warnings.
         */
        private Map<String, Map<String, List<List<String>>>> stepWarningsSolutions;

        /**
         * Collection of result variables.
         */
        private Map<String, Object> variables;

        /**
         * Pre-sizes every map for phasesCount entries, the number of outer keys the generator adds
         * to each per-phase map.
         */
        public Translations(int phasesCount) {
            this.phaseTitles = Maps.newHashMapWithExpectedSize(phasesCount);
            this.phaseSubtitles = Maps.newHashMapWithExpectedSize(phasesCount);
            this.phaseSvgTitles = Maps.newHashMapWithExpectedSize(phasesCount);
            this.stepTitles = Maps.newHashMapWithExpectedSize(phasesCount);
            this.stepDescriptions = Maps.newHashMapWithExpectedSize(phasesCount);
            this.stepStartedAt = Maps.newHashMapWithExpectedSize(phasesCount);
            this.stepLogData = Maps.newHashMapWithExpectedSize(phasesCount);
            this.stepErrorCode = Maps.newHashMapWithExpectedSize(phasesCount);
            this.stepError = Maps.newHashMapWithExpectedSize(phasesCount);
            this.variables = Maps.newHashMapWithExpectedSize(phasesCount);
            this.stepErrorSolutions = Maps.newHashMapWithExpectedSize(phasesCount);
            this.stepWarningsErrorCodes = Maps.newHashMapWithExpectedSize(phasesCount);
            this.stepWarnings = Maps.newHashMapWithExpectedSize(phasesCount);
            this.stepWarningsSolutions = Maps.newHashMapWithExpectedSize(phasesCount);
        }

        /**
         * Constructor for reading JSON. It starts every map empty, so a field missing from the
         * JSON leaves an empty map there rather than null.
         */
        @JsonCreator
        public Translations() {
            this.phaseTitles = new HashMap<>();
            this.phaseSubtitles = new HashMap<>();
            this.phaseSvgTitles = new HashMap<>();
            this.stepTitles = new HashMap<>();
            this.stepDescriptions = new HashMap<>();
            this.stepStartedAt = new HashMap<>();
            this.stepLogData = new HashMap<>();
            this.stepErrorCode = new HashMap<>();
            this.stepError = new HashMap<>();
            this.variables = new HashMap<>();
            this.stepErrorSolutions = new HashMap<>();
            this.stepWarningsErrorCodes = new HashMap<>();
            this.stepWarnings = new HashMap<>();
            this.stepWarningsSolutions = new HashMap<>();
        }

        /**
         * Getters return the stored maps themselves and setters store the given reference, so
         * later changes made through either are seen by both sides.
         */
        public Map<String, String> getPhaseTitles() {
            return phaseTitles;
        }

        public void setPhaseTitles(Map<String, String> phaseTitles) {
            this.phaseTitles = phaseTitles;
        }

        public Map<String, String> getPhaseSubtitles() {
            return phaseSubtitles;
        }

        public void setPhaseSubtitles(Map<String, String> phaseSubtitles) {
            this.phaseSubtitles = phaseSubtitles;
        }

        public Map<String, String> getPhaseSvgTitles() {
            return phaseSvgTitles;
        }

        public void setPhaseSvgTitles(Map<String, String> phaseSvgTitles) {
            this.phaseSvgTitles = phaseSvgTitles;
        }

        public Map<String, Map<String, String>> getStepTitles() {
            return stepTitles;
        }

        public void setStepTitles(Map<String, Map<String, String>> stepTitles) {
            this.stepTitles = stepTitles;
        }

        public Map<String, Map<String, String>> getStepDescriptions() {
            return stepDescriptions;
        }

        public void setStepDescriptions(Map<String, Map<String, String>> stepDescriptions) {
            this.stepDescriptions = stepDescriptions;
        }

        public Map<String, Map<String, String>> getStepStartedAt() {
            return stepStartedAt;
        }

        public void setStepStartedAt(Map<String, Map<String, String>> stepStartedAt) {
            this.stepStartedAt = stepStartedAt;
        }

        public Map<String, Map<String, String>> getStepLogData() {
            return stepLogData;
        }

        public void setStepLogData(Map<String, Map<String, String>> stepLogData) {
            this.stepLogData = stepLogData;
        }

        public Map<String, Map<String, String>> getStepErrorCode() {
            return stepErrorCode;
        }

        public void setStepErrorCode(Map<String, Map<String, String>> stepErrorCode) {
            this.stepErrorCode = stepErrorCode;
        }

        public Map<String, Map<String, String>> getStepError() {
            return stepError;
        }

        public void setStepError(Map<String, Map<String, String>> stepError) {
            this.stepError = stepError;
        }

        /**
         * Values have mixed types, such as the long currentTimeMillis and the String labels, so
         * the map is typed Object.
         */
        public Map<String, Object> getVariables() {
            return variables;
        }

        public void setVariables(Map<String, Object> variables) {
            this.variables = variables;
        }

        public Map<String, Map<String, List<String>>> getStepErrorSolutions() {
            return stepErrorSolutions;
        }

        public void setStepErrorSolutions(Map<String, Map<String, List<String>>> stepErrorSolutions) {
            this.stepErrorSolutions = stepErrorSolutions;
        }

        public Map<String, Map<String, List<String>>> getStepWarnings() {
            return stepWarnings;
        }

        public void setStepWarnings(Map<String, Map<String, List<String>>> stepWarnings) {
            this.stepWarnings = stepWarnings;
        }

        public Map<String, Map<String, List<List<String>>>> getStepWarningsSolutions() {
            return stepWarningsSolutions;
        }

        public void setStepWarningsSolutions(Map<String, Map<String, List<List<String>>>> stepWarningsSolutions) {
            this.stepWarningsSolutions = stepWarningsSolutions;
        }

        public Map<String, Map<String, List<String>>> getStepWarningsErrorCodes() {
            return stepWarningsErrorCodes;
        }

        public void setStepWarningsErrorCodes(Map<String, Map<String, List<String>>> stepWarningsErrorCodes) {
            this.stepWarningsErrorCodes = stepWarningsErrorCodes;
        }
    }
}
