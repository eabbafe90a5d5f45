package documents

typealias DocumentType = stages.DocumentType
