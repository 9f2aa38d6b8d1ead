package com.lordeTia.streamingComparator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.db.records_splitter.SysIdAndDateColumnFilter;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.util.Assert;

// TODO - this streaming comparator might be used in different ways, which can make more or less sense.
// If records come very early in the sorted order, a growing keys batch might be more efficient. If they come later, a constant
// batch size might be better. Maybe the best idea is to start with a default size and increase/decrease, similarly to
// the keys batches, based on what records we have.
public class StreamingComparatorImpl implements StreamingComparator {

    /**
     * Obtained keys from a ToMirror data source (e.g. ServiceNow). Contains the metadata.
     */
    private Keys keys;

    /**
     * Obtained keys from a Mirrored data source (e.g. Database).
     */
    private List<SysIdAndDateColumn> mirroredBatchResponse; // TODO why not provide the keys directly when and where it needed?

    private final TaskLogger taskLogger;

    private final StreamingComparatorLogger streamingComparatorLogger;
    private final DataLoader dataLoader;
    private final boolean checkDeleted;

    /**
     * Starts true so that the first round runs. Each comparison then resets it, and the proof
     * request may force it back to true.
     */
    private boolean hasNext = true;

    /**
     * ToMirror records carried into the next round: new ids beyond the mirrored range, or the
     * whole batch when a filtered batch was too small.
     */
    private final LinkedList<SysIdAndDateColumn> toMirrorNextBatch = new LinkedList<>();
    /**
     * Mirrored records carried over: those beyond the last ToMirror key while ServiceNow has more
     * data, those awaiting the no-more-data proof, or the whole batch on a deferral.
     */
    private final List<SysIdAndDateColumn> mirroredNextBatch = new LinkedList<>();
    private final SysIdAndDateColumnFilter sysIdAndDateColumnFilter;

    private String lastComparedSysId = null;


    public StreamingComparatorImpl(DataLoader dataLoader,
                                   TaskLogger taskLogger,
                                   Options options) {

        this.sysIdAndDateColumnFilter = new SysIdAndDateColumnFilter();
        this.dataLoader = dataLoader;
        this.taskLogger = taskLogger;
        this.checkDeleted = options.checkDeleted().asBoolean();
        this.streamingComparatorLogger = new StreamingComparatorLogger(taskLogger);

        taskLogger.logTrace("StreamingComparatorImpl created. Checks deleted records: %s",
                options.checkDeleted().toString().toLowerCase(), this.getClass());
    }

    @Override
    public boolean hasNext()
    {
        return hasNext;
    }

    @Override
    public Keys requestKeysBatch(ReplicationContext ctx) {
        // The carried-over count is passed so the loader can count it against the batch size.
        keys = dataLoader.requestToMirrorBatch(toMirrorNextBatch.size(), ctx);
        return keys;
    }

    /**
     * Get the response with mirrored data from the dataLoader.
     */
    @Override
    public List<SysIdAndDateColumn> requestMirroredBatch() {
        // The number of carried-over mirrored records is counted against the batch size the same way.
        mirroredBatchResponse = dataLoader.requestMirroredBatch(mirroredNextBatch.size());
        return mirroredBatchResponse;
    }

    @Override
    public ComparisonResult loadBatchAndCompare() {
        taskLogger.logTrace("loadBatchAndCompare: start", this.getClass());

        final ImmutableList<SysIdAndDateColumn> toMirrorBatch;
        final List<SysIdAndDateColumn> mirroredBatch;
        final boolean snHasNextBatch;
        final boolean dbHasNextBatch;

        // requestKeysBatch and requestMirroredBatch must run first, otherwise keys and
        // mirroredBatchResponse are null here.
        toMirrorBatch = dataLoader.loadToMirrorBatch(keys, toMirrorNextBatch);
        mirroredBatch = mirroredBatchResponse;
        snHasNextBatch = dataLoader.hasNextSnBatch();
        dbHasNextBatch = dataLoader.hasNextDbBatch();

        if (taskLogger.isTraceEnabled()) {
            taskLogger.logTrace("SN: %s", StringUtilsExtension.join(toMirrorBatch.stream()
                    .map(SysIdAndDateColumn::sysId)
                    .toList(), ","), this.getClass());
            taskLogger.logTrace("SM: %s", StringUtilsExtension.join(mirroredBatch.stream()
                    .map(SysIdAndDateColumn::sysId)
                    .toList(), ","), this.getClass());
        }

        /*
        From now on, the toMirrorBatch and mirroredBatch cannot be reused as the fields can be filtered or mirroredBatch
        can be a part of mirroredNextBatch
        */

        final var toMirrorIds = CollectionUtils.merge(toMirrorNextBatch, toMirrorBatch);
        final var mirroredIds = CollectionUtils.merge(mirroredNextBatch, mirroredBatch);

        this.streamingComparatorLogger.logBatchesToCompare(toMirrorIds, mirroredIds);

        // The carry-over lists are rebuilt below from the merged lists, so they are cleared only
        // after merging.
        mirroredNextBatch.clear();
        toMirrorNextBatch.clear();

        // case when there are not enough keys to replicate and ServiceNow has more data
        if (keys.isFiltered() && toMirrorIds.size() < this.dataLoader.getBatchSize() && snHasNextBatch)
        {
            toMirrorNextBatch.addAll(toMirrorIds);
            mirroredNextBatch.addAll(mirroredIds);
            this.taskLogger.log("Keys were filtered in SM. Not comparing the keys.", this.getClass());
            return ComparisonResult.emptyWithLastComparedSysId(this.lastComparedSysId);
        }
        else {
            // Another round is needed while either source has data. A later proof request can
            // still force one.
            this.hasNext = snHasNextBatch || dbHasNextBatch;
        }

        this.streamingComparatorLogger.logBatches(toMirrorIds, mirroredIds);

        ImmutableList<SysIdAndDateColumn> created, updated, removed;

        /* Determine the keys that should be deleted. Such a keys should be present in mirroredBatch and not present in
        toMirrorBatch and are lexicographically not greater than the greatest sysId in the toMirrorIds. */
        boolean deletionWaitsForProof = false;

        if (!toMirrorIds.isEmpty() && !mirroredIds.isEmpty()) {

            // skip sysIDs that are already in our database
            final List<SysIdAndDateColumn> createCandidates = getCandidates(toMirrorIds, mirroredIds);
            final ImmutableList.Builder<SysIdAndDateColumn> createdBuilder = ImmutableList.builderWithExpectedSize(createCandidates.size());
            // The comparison relies on the merged lists being in ascending sysId order, with the
            // greatest last.
            final SysIdAndDateColumn greatestMirroredId = mirroredIds.getLast();
            for (SysIdAndDateColumn createCandidate : createCandidates)
            {
                // Example: mirrored ids end at "m" and the database has more. Candidate "q" is
                // deferred because it may appear in the next database batch.
                if (createCandidate.compareToIgnoreCase(greatestMirroredId) > 0 && dbHasNextBatch)
                {
                    /*
                    Case when it is a new ID that is bigger than the biggest mirrored. Add it to toMirrorNextBatch for
                    the next comparison, since we don't know yet if the rest of it is missing or not.
                    If there is no more data in the DB, we do not check this record.
                    */
                    toMirrorNextBatch.add(createCandidate);
                }
                else
                {
                    /* Case when it is a new ID, and we have already seen it. Add to created */
                    createdBuilder.add(createCandidate);
                }
            }
            created = createdBuilder.build();

            // skip sysIDs in mirrored database that have the newest available datetime updated
            if (this.dataLoader.isCheckUpdates())
            {
                this.taskLogger.logTrace("Check Updates", this.getClass());
                updated = this.sysIdAndDateColumnFilter.findNotUpToDateMirrored(mirroredIds, toMirrorIds);
            }
            else
            {
                updated = ImmutableList.of();
            }

            // TODO what exaclty does this compare do?
            final List<SysIdAndDateColumn> removedCandidates = getCandidates(mirroredIds, toMirrorIds);
            // When deletes are off nothing is added, so the builder is sized zero.
            final ImmutableList.Builder<SysIdAndDateColumn> removedBuilder = ImmutableList.builderWithExpectedSize(this.checkDeleted ? removedCandidates.size() : 0);
            final SysIdAndDateColumn greatestToMirrorId = toMirrorIds.getLast();
            for (SysIdAndDateColumn removedCandidate : removedCandidates)
            {
                // Inside the ToMirror range, absence from ServiceNow means the record was removed
                // there.
                boolean candidateIsLexicographicallyLessThanOrEqualToTheGreatestToMirrorId = removedCandidate.compareToIgnoreCase(greatestToMirrorId) <= 0;
                if (candidateIsLexicographicallyLessThanOrEqualToTheGreatestToMirrorId)
                {
                    if (checkDeleted) removedBuilder.add(removedCandidate);
                }
                else if (snHasNextBatch)
                {
                    // Beyond the ToMirror range while ServiceNow has more data, the record is
                    // retried next round.
                    mirroredNextBatch.add(removedCandidate);
                }
                else if (checkDeleted)
                {
                    // At the end of ServiceNow data, records past its last key are deleted only
                    // after explicit proof.
                    if (this.dataLoader.isNoMoreToMirrorDataProven()) {
                        removedBuilder.add(removedCandidate);
                    }
                    else {
                        mirroredNextBatch.add(removedCandidate);
                        deletionWaitsForProof = true;
                    }
                }
            }
            removed = removedBuilder.build();

        }
        // one of the batches is empty
        else {

            // the ServiceNow batch is empty
            if (toMirrorIds.isEmpty())
            {
                // Assert.state throws IllegalStateException when a condition fails.
                Assert.state(mirroredNextBatch.isEmpty(), "SN batch is empty, the next batch should be empty.");
                Assert.state(this.keys.getCount() == 0, "The response from ServiceNow must be empty.");
                Assert.state(!snHasNextBatch, "ServiceNow does not have any more data.");
            }
            if (mirroredIds.isEmpty())
            {
                Assert.state(toMirrorNextBatch.isEmpty(), "When we have no more IDs in ServiceNow, the next SN batch should be empty.");
                Assert.state(this.mirroredBatchResponse.isEmpty(), "The response from DB must be empty.");
                Assert.state(!dbHasNextBatch, "ServiceNow does not have any more data.");
            }


            // Only one side has ids here. Every ToMirror id counts as created, for example against
            // an empty database.
            created = toMirrorIds;
            updated = ImmutableList.of();
            removed = ImmutableList.of();

            // skip if a given batch is empty
            if (checkDeleted && !mirroredIds.isEmpty())
            {
                if (this.dataLoader.isNoMoreToMirrorDataProven())
                {
                    removed = mirroredIds;
                }
                else
                {
                    // return mirroredIds to mirror IDs to check.
                    // First ask to earn the right to delete the remaining records in database.
                    mirroredNextBatch.addAll(mirroredIds);
                    deletionWaitsForProof = true;
                }
            }
        }

        // This runs after the carry-over lists are final, so an empty toMirrorNextBatch means
        // nothing is pending.
        if (deletionWaitsForProof) askForTheProofOrStop(toMirrorIds);

        this.streamingComparatorLogger.logCreatedUpdatedDeleted(created, removed, toMirrorNextBatch, mirroredNextBatch);

        // This runs after the carry-overs, so deferred ids do not advance the position.
        this.lastComparedSysId = getLastComparedSysId(toMirrorIds, mirroredIds);
        final ComparisonResult result = ComparisonResult.of(created,
                updated,
                removed,
                toMirrorBatch.size(),
                mirroredBatch.size(),
                this.lastComparedSysId);

        this.streamingComparatorLogger.logComparisonResult(result);
        return result;
    }

    private void askForTheProofOrStop(ImmutableList<SysIdAndDateColumn> toMirrorIds) {
        // A requested proof forces another round even when both sources reported no more data.
        if (this.dataLoader.requestNoMoreToMirrorDataProof())
        {
            this.taskLogger.log("Records are missing in the batch of keys from ServiceNow. " +
                    "Asking ServiceNow to confirm that it really has no more records before anything is deleted.", this.getClass());
            this.hasNext = true;
        }
        else
        {
            // Without a proof, stop only when no ToMirror ids are pending. The held-back mirrored
            // records are not deleted.
            if (toMirrorNextBatch.isEmpty()) stopWithoutDeletingTheRest(toMirrorIds);
        }
    }

    /**
     * Ends iteration. The records held in mirroredNextBatch are never reported as removed.
     */
    private void stopWithoutDeletingTheRest(ImmutableList<SysIdAndDateColumn> toMirrorIds) {
        this.hasNext = false;


    }

    /**
     * Greatest record compared this round, ignoring carried-over ones, or "" when everything was
     * carried. The order is SysIdAndDateColumn's natural ordering.
     */
    private String getLastComparedSysId(List<SysIdAndDateColumn> toMirrorIds, List<SysIdAndDateColumn> mirroredIds) {
        // TODO use different set implementation when it comes to performance
        final Set<SysIdAndDateColumn> toIgnoreSet = Sets.newHashSetWithExpectedSize(this.toMirrorNextBatch.size() + this.mirroredNextBatch.size());
        toIgnoreSet.addAll(this.toMirrorNextBatch);
        toIgnoreSet.addAll(this.mirroredNextBatch);

        final TreeSet<SysIdAndDateColumn> lastProcessedSysIds = new TreeSet<>();
        CollectionUtils.addAllAndIgnore(lastProcessedSysIds, toMirrorIds, toIgnoreSet);
        CollectionUtils.addAllAndIgnore(lastProcessedSysIds, mirroredIds, toIgnoreSet);

        final String lastProcessedSysId;
        if (!lastProcessedSysIds.isEmpty()) {
            lastProcessedSysId = lastProcessedSysIds.last().sysId();
        } else {
            lastProcessedSysId = "";
        }
        return lastProcessedSysId;
    }

    /**
     * Items absent from toIgnore, in their original order. The input list itself is returned when
     * toIgnore is empty.
     */
    private static List<SysIdAndDateColumn> getCandidates(ImmutableList<SysIdAndDateColumn> items,
                                                          Collection<SysIdAndDateColumn> toIgnore) {
        if (items == null || items.isEmpty()) {
            return List.of();
        }

        if (toIgnore == null || toIgnore.isEmpty()) {
            return items;
        }

        final Set<SysIdAndDateColumn> toIgnoreSet = new HashSet<>(toIgnore);
        final List<SysIdAndDateColumn> result = new ArrayList<>(items.size());
        for (SysIdAndDateColumn itemToAdd : items)
        {
            if (!toIgnoreSet.contains(itemToAdd)) result.add(itemToAdd);
        }
        return result;
    }
}
