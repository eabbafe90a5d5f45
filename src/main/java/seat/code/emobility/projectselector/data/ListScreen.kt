package seat.code.emobility.projectselector.data

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import retrofit2.Call
import seat.code.emobility.R

/** Loads [call]'s items in the background, then shows them; a failed load shows the error text. */
fun <T> Fragment.loadInto(call: () -> Call<List<T>>, show: (List<T>) -> Unit) {
    viewLifecycleOwner.lifecycleScope.launch {
        try {
            show(withContext(Dispatchers.IO) { call().execute().body().orEmpty() })
        } catch (e: Exception) {
            Logger.exception(e)
            requireView().findViewById<TextView>(R.id.project_list_title)?.setText(R.string.project_selector_error)
        }
    }
}

/** Fills the list layout: its title and one button per item. */
fun <T> View.showList(title: Int, items: List<T>, name: (T) -> String, onClick: (T) -> Unit) {
    findViewById<TextView>(R.id.project_list_title).setText(title)
    val list = findViewById<LinearLayout>(R.id.project_list)
    items.forEach { item ->
        list.addView(Button(context).apply {
            text = name(item)
            setOnClickListener { onClick(item) }
        })
    }
}
