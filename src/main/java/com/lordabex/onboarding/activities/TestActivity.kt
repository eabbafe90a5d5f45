/*
 * Shows the layout inflated through TestBinding and does nothing else.
 */
package com.lordabex.onboarding.activities

import databinding.TestBinding
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class TestActivity : AppCompatActivity() {
    /**
     * This is assigned in onCreate, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: TestBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = TestBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

    }

}
