/*
 * Changes which capabilities are switched on and which provider serves each capability, and checks
 * availability before and after each change. When a capability goes from available to unavailable,
 * its work is swept. VISI_EVERYWHERE and IMAGE_GENERATION go through their own stored switches,
 * and every other capability goes through the analysis toggles. Assigning a provider runs in one
 * transaction: it reads the old assignment, validates the connection, writes the new row and
 * records the before/after pair. Availability is always read from LlmFeatureGate before a change,
 * because sweepIfNewlyUnavailable needs the earlier value to detect the transition.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.documentstore.db.tables.pojos.LlmConnection;
import com.calvitra.llmconfig.exception.LlmConnectionNotFoundException;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.model.LlmModality;
import com.calvitra.llmconfig.repository.LlmConnectionRepository;
import com.calvitra.llmconfig.repository.LlmFeatureAssignmentRepository;
import com.calvitra.systemaisettings.service.AiFeatureDisableSweepService;
import com.calvitra.systemaisettings.service.AiFeatureToggleService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Switches capabilities and assigns providers. Validates the modality rule, sweeps work when a
 * capability becomes unavailable, and records one activity entry per real change.
 */
@Service
public class LlmFeatureAssignmentService {

    /**
     * Package-visible text of the IllegalArgumentException thrown by requireMatchingConnection
     * when a connection's stored modality differs from the capability's modality.
     */
    static final String MODALITY_MISMATCH = "This provider's type doesn't match this capability.";

    private final LlmFeatureAssignmentRepository assignmentRepository;
    private final LlmConnectionRepository connectionRepository;
    private final LlmFeatureGate llmFeatureGate;
    private final AiFeatureDisableSweepService disableSweepService;
    private final AiFeatureToggleService aiFeatureToggleService;
    private final LlmConfigActivityRecorder activityRecorder;
    /**
     * Built in the constructor from the injected transaction manager and used only by assign, so
     * the old-assignment read, the validation, the write and the activity entry all share one
     * transaction.
     */
    private final TransactionTemplate transactionTemplate;

    // Injected lazily so the switches are resolved on first use rather than at construction.
    @Lazy
    @Autowired
    private VisiEverywhereSwitch visiEverywhereSwitch;

    /**
     * Resolved lazily like visiEverywhereSwitch, and used only when IMAGE_GENERATION is switched.
     */
    @Lazy
    @Autowired
    private ImageGenerationSwitch imageGenerationSwitch;

    public LlmFeatureAssignmentService(LlmFeatureAssignmentRepository assignmentRepository,
            LlmConnectionRepository connectionRepository,
            LlmFeatureGate llmFeatureGate,
            AiFeatureDisableSweepService disableSweepService,
            AiFeatureToggleService aiFeatureToggleService,
            LlmConfigActivityRecorder activityRecorder,
            PlatformTransactionManager transactionManager) {
        this.assignmentRepository = assignmentRepository;
        this.connectionRepository = connectionRepository;
        this.llmFeatureGate = llmFeatureGate;
        this.disableSweepService = disableSweepService;
        this.aiFeatureToggleService = aiFeatureToggleService;
        this.activityRecorder = activityRecorder;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /**
     * Switches a capability on or off. Read-only capabilities are set through their own switch;
     * the others through the analysis toggles.
     */
    public void switchFeature(LlmFeature feature, boolean enabled, String username) {
        if (feature == LlmFeature.VISI_EVERYWHERE) {
            switchInReadOnlyMode(feature, visiEverywhereSwitch, enabled, username);
            return;
        }
        if (feature == LlmFeature.IMAGE_GENERATION) {
            switchInReadOnlyMode(feature, imageGenerationSwitch, enabled, username);
            return;
        }

        // Captured before the toggle is written; if it were read afterwards,
        // sweepIfNewlyUnavailable could never see the available-to-unavailable transition.
        boolean wasAvailable = llmFeatureGate.isAvailable(feature);
        // A feature counts as on only when the analysis toggle and its own toggle are both on.
        // With the analysis toggle off, switching the feature off records nothing (false equals
        // false), while switching it on records an entry.
        boolean wasOn = aiFeatureToggleService.isAnalysisToggleOn() && aiFeatureToggleService.isFeatureOn(feature);

        aiFeatureToggleService.setFeatureEnabledFoldingAnalysis(feature, enabled, username);

        // Only a real change is recorded: setting the same value again adds no activity entry.
        if (wasOn != enabled) {
            activityRecorder.capabilitySwitched(username, feature, enabled);
        }
        // Runs even when wasOn equals enabled; it sweeps only if the gate now reports the
        // capability unavailable after reporting it available before.
        sweepIfNewlyUnavailable(feature, wasAvailable);
    }

    /**
     * Sets a read-only capability's stored switch and records the change, attributed to the
     * switch's decision workspace when it has one.
     */
    private void switchInReadOnlyMode(LlmFeature feature, ReadOnlyCapabilitySwitch capabilitySwitch,
            boolean enabled, String username) {
        // Read before set so the comparison below sees the value that was in place before this
        // call.
        boolean wasOn = capabilitySwitch.isOn();
        capabilitySwitch.set(enabled, username);
        if (wasOn == enabled) {
            return;   // no real change → no activity entry
        }
        // Scope the entry to the workspace whose decisions the switch governs, or instance-wide.
        capabilitySwitch.decisionWorkspaceId()
                .ifPresentOrElse(
                        workspaceId -> activityRecorder.capabilitySwitched(username, feature, enabled,
                                workspaceId.intValue()),
                        () -> activityRecorder.capabilitySwitched(username, feature, enabled));
    }

    /**
     * Assigns (or, with a null {@code connectionId}, unassigns) a capability's global provider.
     * The {@code enabled} flag is stored exactly as passed.
     */
    public void assign(LlmFeature feature, Long connectionId, boolean enabled, String username) {
        // Rejected before anything is read or written. For example, (null, true) throws, (null,
        // false) unassigns, and (id, false) assigns a provider but leaves it off.
        if (enabled && connectionId == null) {
            throw new IllegalArgumentException("A capability cannot be switched on without a provider");
        }
        // Read outside and before the transaction, so it reflects the state before this
        // assignment.
        boolean wasAvailable = llmFeatureGate.isAvailable(feature);
        transactionTemplate.executeWithoutResult(status -> {
            // Read inside the transaction and before assignGlobal, so the activity entry gets the
            // previous row, or Assignment.NONE when no global row exists.
            LlmConfigActivityRecorder.Assignment before = currentAssignment(feature);
            // Validation precedes the write. A missing connection throws
            // LlmConnectionNotFoundException, and a modality mismatch throws
            // IllegalArgumentException. Either exception leaves the lambda, so the transaction
            // rolls back and nothing is written or recorded.
            String providerName = connectionId == null ? null
                    : requireMatchingConnection(feature, connectionId).getName();
            assignmentRepository.assignGlobal(feature, connectionId, enabled, username);
            // Called inside the transaction, so a runtime exception from the recorder also rolls
            // back the assignment.
            activityRecorder.assignmentChanged(username, feature, before,
                    new LlmConfigActivityRecorder.Assignment(connectionId, providerName, enabled));
        });
        // executeWithoutResult returns only after commit, so the gate sees the committed
        // assignment when deciding whether to sweep.
        sweepIfNewlyUnavailable(feature, wasAvailable);
    }

    /** Sets the Visi chat streaming switch. No activity entry is recorded. */
    public void setVisiChatStreaming(boolean streaming, String username) {
        // Delegates only. No availability check or sweep follows this switch.
        aiFeatureToggleService.setVisiChatStreaming(streaming, username);
    }

    // ---------------- internals ----------------

    private LlmConnection requireMatchingConnection(LlmFeature feature, long connectionId) {
        LlmConnection connection = requireConnection(connectionId);
        // The stored modality is converted through LlmModality.fromStored and compared by enum
        // identity with the capability's declared modality.
        if (LlmModality.fromStored(connection.getModality()) != feature.getModality()) {
            throw new IllegalArgumentException(MODALITY_MISMATCH);
        }
        return connection;
    }

    private LlmConnection requireConnection(long connectionId) {
        // An unknown id becomes LlmConnectionNotFoundException carrying that id.
        return connectionRepository.findById(connectionId)
                .orElseThrow(() -> new LlmConnectionNotFoundException(connectionId));
    }

    private LlmConfigActivityRecorder.Assignment currentAssignment(LlmFeature feature) {
        // A null enabled column counts as false through Boolean.TRUE.equals. The provider name
        // comes from a second lookup, so a row whose connection was deleted still yields an
        // Assignment with its id but a null name.
        return assignmentRepository.findGlobal(feature)
                .map(row -> new LlmConfigActivityRecorder.Assignment(
                        row.getConnectionId(), providerName(row.getConnectionId()),
                        Boolean.TRUE.equals(row.getEnabled())))
                .orElse(LlmConfigActivityRecorder.Assignment.NONE);
    }

    /**
     * The name of the given connection. Null when unassigned or when the connection no longer
     * exists.
     */
    private String providerName(Long connectionId) {
        if (connectionId == null) {
            return null;
        }
        return connectionRepository.findById(connectionId)
                .map(LlmConnection::getName)
                .orElse(null);
    }

    /**
     * After a state change, a capability that has just gone unavailable has its work swept; a
     * capability that is still available is untouched.
     */
    private void sweepIfNewlyUnavailable(LlmFeature feature, boolean wasAvailable) {
        // Only an available-to-unavailable transition sweeps. Unavailable-to-unavailable and any
        // change that ends available leave the work alone.
        if (wasAvailable && !llmFeatureGate.isAvailable(feature)) {
            disableSweepService.sweepFeature(feature);
        }
    }
}
