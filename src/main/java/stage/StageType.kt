/*
 * Lets the stage package refer to stages.DocumentType as StageType.
 */
package stage

typealias StageType = stages.DocumentType
