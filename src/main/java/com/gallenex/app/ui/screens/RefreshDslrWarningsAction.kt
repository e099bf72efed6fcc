package com.gallenex.app.ui.screens

import com.gallenex.app.ui.viewmodel.DslrWarningsViewModel

/**
 * Wraps refresh as a plain function value so it can be passed as a callback.
 */
private class RefreshDslrWarningsAction(
    private val viewModel: DslrWarningsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
