package document

typealias DocumentType = stages.DocumentType
