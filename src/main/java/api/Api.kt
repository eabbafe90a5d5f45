package api

typealias DocumentConfig = model.DocumentConfig
typealias DocumentStageConfig = model.DocumentStageConfig
typealias DocumentType = model.DocumentType
