/*
 * Lists the stages of an OnboardingConfig. Each row is labelled from stageNames by the stage's
 * type, and its status text comes from the stage's flags and the config's sequential mode. A tap
 * on a row or on its title sends the row's position at that moment to
 * StatusActivity.onStageClicked.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordabex.onboarding.R
import com.lordabex.onboarding.ui.view.status.StatusActivity
import configuration.OnboardingConfig
import stages.DocumentType
import stages.StageStatus

/** The step selector's rows: each stage's name and status; a tap hands the stage to the activity. */
internal class StagesViewAdapter(private val config: OnboardingConfig, private val activity: StatusActivity) :
    RecyclerView.Adapter<StagesViewAdapter.Row>() {

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.stage_title)
        val status: TextView = view.findViewById(R.id.stage_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.item_stage, parent, false))

    override fun getItemCount() = config.stages.size

    override fun onBindViewHolder(holder: Row, position: Int) {
        val stage = config.stages[position]
        // getValue throws if a stage's type has no entry in stageNames.
        holder.title.setText(stageNames.getValue(stage.type))
        // The order of the checks decides the result. A done stage shows DONE even when it is
        // disabled. BLOCKED applies only in sequential mode, so in other configs a disabled stage
        // that is not done reads TO_DO. The row shows the enum constant's name, not a string
        // resource.
        holder.status.text = when {
            stage.isDone -> StageStatus.DONE
            config.isSequential && !stage.isEnabled -> StageStatus.BLOCKED
            else -> StageStatus.TO_DO
        }.name
        // The title gets its own listener besides the row's, so a tap on either reaches the same
        // handler.
        listOf(holder.itemView, holder.title).forEach { it.setOnClickListener { activity.onStageClicked(holder.bindingAdapterPosition) } }
    }

    companion object {
        val stageNames = mapOf(
            DocumentType.SELFIE to R.string.onboarding_stage_selfie,
            DocumentType.SELFIE_WITH_CHALLENGE to R.string.onboarding_stage_selfie_with_challenge,
            DocumentType.PASSPORT to R.string.onboarding_stage_passport,
            DocumentType.ID_CARD to R.string.onboarding_stage_id_card,
            DocumentType.DRIVER_LICENSE to R.string.onboarding_stage_driver_license,
            DocumentType.RESIDENCE_PERMIT to R.string.onboarding_stage_residence_permit,
            DocumentType.HEALTH_INSURANCE_CARD to R.string.onboarding_stage_health_insurance_card,
            DocumentType.OTHER_TRUSTED_DOCUMENT to R.string.onboarding_stage_other_trusted_document,
            DocumentType.ANY_DOCUMENT to R.string.onboarding_stage_any_document,
        )
    }
}
