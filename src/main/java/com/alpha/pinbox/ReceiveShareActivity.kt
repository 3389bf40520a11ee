package com.alpha.pinbox

/**
 * A top-level constant, so it is visible across this package.
 */
val API = "https://service.example/api"
