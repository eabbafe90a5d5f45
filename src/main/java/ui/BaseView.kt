package ui

/** A view that a presenter drives. */
interface BaseView
