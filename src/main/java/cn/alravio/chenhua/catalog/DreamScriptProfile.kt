package cn.alravio.chenhua.catalog

data class DreamScriptProfile(
    val id: String,
    val name: String,
    val description: String,
)
