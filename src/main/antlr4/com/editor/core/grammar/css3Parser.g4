/*
 * CSS parser for the editor's enclosing-range lookup: the tokens nested in their brackets; a
 * function name opens a parenthesis.
 */
parser grammar css3Parser;

options { tokenVocab = css3Lexer; }

stylesheet : item* EOF ;

item : OpenBrace item* CloseBrace
     | ( OpenParen | Function | Calc | Var | PseudoNot | DxImageTransform ) item* CloseParen
     | OpenBracket item* CloseBracket
     | ~( OpenBrace | CloseBrace | OpenParen | Function | Calc | Var | PseudoNot
        | DxImageTransform | CloseParen | OpenBracket | CloseBracket )
     ;
