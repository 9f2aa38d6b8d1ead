/*
 * Renders an activity as plain text. Each phase appears as an upper-cased title with its subtitle
 * and total duration, followed by its steps with status, start time and description. Steps
 * carrying an error message also get an error code, error text and numbered solutions. Every
 * display string comes from a Translations object keyed by phase name and then by step name; the
 * Activity supplies only structure, statuses, error presence and timings. Lines end with CRLF, and
 * nesting is shown by two- and four-space indents.
 */
package com.lordeTia.web.synchronization.activity;

import com.lordeTia.service.mirror.replication.phase.Activity;
import com.lordeTia.service.mirror.replication.phase.PhaseExecution;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.replication.phase.StepExecution;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class ActivityAsText {

    /**
     * Both patterns match the literal text <br/>, and replaceBrElements applies them one after the
     * other.
     */
    private static final Pattern REGEX_BR1 = Pattern.compile("<br/>", Pattern.LITERAL);
    private static final Pattern REGEX_BR2 = Pattern.compile("<br/>", Pattern.LITERAL);

    private final Activity activity;
    private final ActivityTranslationsGenerator.Translations translations;

    public ActivityAsText(Activity activity, ActivityTranslationsGenerator.Translations translations) {
        this.activity = activity;
        this.translations = translations;
    }

    /**
     * Phase titles are fetched without a default, so a missing phase entry makes toUpperCase or
     * the nested step lookups throw NullPointerException. A missing subtitle or step title is
     * printed as null. Started-at, description and solutions default per step to empty values, but
     * they still need the phase entry.
     */
    public String convert() {
        StringBuilder sb = new StringBuilder();

        for (PhaseExecution phase : activity.getPhases()) {
            sb.append(translations.getPhaseTitles().get(phase.getName()).toUpperCase());
            sb.append(": ");
            sb.append(translations.getPhaseSubtitles().get(phase.getName()));

            // The duration sums every step of the phase, including steps skipped below as IGNORED.
            sb.append("\r\n  Duration: ").append(getPhaseDuration(phase));

            for (StepExecution step : phase.getSteps()) {
                if (step.getStatus() == Status.IGNORED) {
                    continue; // skip ignored steps completely
                }

                sb.append("\r\n  ");

                // A step with a null status prints [unknown].
                sb.append("* [").append(step.getStatus() != null ? step.getStatus().asString() : "unknown").append("] ");
                sb.append(translations.getStepTitles().get(phase.getName()).get(step.getName()));

                var stepPrefix = "\r\n    ";
                sb.append(stepPrefix).append("Started at: ").append(translations.getStepStartedAt().get(phase.getName()).getOrDefault(step.getName(), ""));
                sb.append(stepPrefix).append("Description: ").append(replaceBrElements(translations.getStepDescriptions().get(phase.getName()).getOrDefault(step.getName(), "")));

                // Error details appear only when the raw error message is non-null. The printed
                // code and text still come from the translations, with - and an empty string when
                // they are absent.
                if (step.getErrorMessage() != null) {
                    var value = translations.getStepErrorCode().get(phase.getName()).get(step.getName());
                    sb.append(stepPrefix).append("Error code: ").append(replaceBrElements(value == null ? "-" : value));

                    value = translations.getStepError().get(phase.getName()).get(step.getName());
                    sb.append(stepPrefix).append("Error: ").append(replaceBrElements(value == null ? "" : value));

                    List<String> solutions = translations.getStepErrorSolutions().get(phase.getName()).getOrDefault(step.getName(), Collections.emptyList());

                    // Solutions are numbered from one against the total, so three solutions print
                    // Solution (1/3) through Solution (3/3).
                    for (int i = 0; i < solutions.size(); i++) {
                        String solution = solutions.get(i);
                        sb.append(stepPrefix).append("Solution (").append(i + 1).append("/").append(solutions.size()).append("): ");
                        sb.append(replaceBrElements(solution));
                    }
                }
            }

            // Two CRLFs leave a blank line after each phase, including the last one.
            sb.append("\r\n");
            sb.append("\r\n");
        }

        return sb.toString();
    }

    private static String replaceBrElements(String input) {
        return replaceElementWithNewLine(REGEX_BR2, replaceElementWithNewLine(REGEX_BR1, input));
    }

    private static String replaceElementWithNewLine(Pattern pattern, String input) {
        // Each <br/> becomes a CRLF plus four spaces, which keeps continuation lines aligned with
        // the step detail lines. For example, a<br/>b becomes a, a CRLF, four spaces, then b.
        return pattern.matcher(input).replaceAll("\r\n    ");
    }

    /**
     * Step durations are summed in milliseconds and formatted as hours, minutes, seconds and
     * milliseconds. For example, 3,723,004 ms gives 01:02:03.004. Because the pattern has no days
     * field, hours keep counting past 24.
     */
    private String getPhaseDuration(PhaseExecution phase) {
        long phaseDurationMillis = 0L;

        for (StepExecution step : phase.getSteps()) {
            phaseDurationMillis += step.computeDurationMillis();
        }

        return DurationFormatUtils.formatDuration(phaseDurationMillis, "HH:mm:ss.SSS");
    }

}
